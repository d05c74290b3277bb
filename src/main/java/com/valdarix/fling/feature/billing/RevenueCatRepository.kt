package com.valdarix.fling.feature.billing

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RevenueCatRepository @Inject constructor()
