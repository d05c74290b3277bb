package com.valdarix.fling.feature.blackfriday.ui

/** EventBus payload: a paywall closed. */
object ClosePaywall
