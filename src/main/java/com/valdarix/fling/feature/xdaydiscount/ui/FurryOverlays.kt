package com.valdarix.fling.feature.xdaydiscount.ui

import com.valdarix.fling.utils.Overlay
import com.valdarix.fling.utils.ShowHideProxy

/** MainActivity's floating overlays, one per kind: installing a kind again hides the one it replaces. */
class FurryOverlays {
    private val overlays = mutableMapOf<Overlay, ShowHideProxy<*>>()

    fun add(key: Overlay, proxy: ShowHideProxy<*>) {
        overlays.put(key, proxy)?.hide()
    }
}
