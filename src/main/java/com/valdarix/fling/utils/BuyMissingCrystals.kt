package com.valdarix.fling.utils

import androidx.fragment.app.FragmentManager
import com.valdarix.fling.domain.usecase.CrystalDemand
import com.valdarix.fling.ui.book.BuyCrystalsDialog

/** The buy-crystals offer for [crystalDemandData], with premium offered too; [context] names the screen. */
fun showBuyMissingCrystals(crystalDemandData: CrystalDemand, context: String, fragmentManager: FragmentManager) =
    BuyCrystalsDialog.newInstance(crystalDemandData.missing, true, context).showSingle(fragmentManager, "BuyCrystals")

/** The buy-crystals offer for [crystalDemandData], crystals only. */
fun showBuyMissingCrystalsWithoutPremium(crystalDemandData: CrystalDemand, fragmentManager: FragmentManager) =
    BuyCrystalsDialog.newInstance(crystalDemandData.missing, false, "").showSingle(fragmentManager, "BuyCrystals")
