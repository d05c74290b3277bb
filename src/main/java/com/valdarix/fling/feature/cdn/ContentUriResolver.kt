package com.valdarix.fling.feature.cdn

import javax.inject.Inject

class ContentUriResolver @Inject constructor()
