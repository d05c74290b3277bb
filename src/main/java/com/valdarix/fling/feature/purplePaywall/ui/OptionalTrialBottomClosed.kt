package com.valdarix.fling.feature.purplePaywall.ui

/** EventBus payload: the optional-trial sheet closed. */
class OptionalTrialBottomClosed
