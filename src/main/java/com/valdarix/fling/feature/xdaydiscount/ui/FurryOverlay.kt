/*
 * Builds a draggable overlay inside the activity's furry overlay container and registers its
 * show/hide proxy under Overlay.XdayDiscount. A view-model LiveData then shows or hides it,
 * pushing the offer time into the view before each show, and tapping it opens the discount dialog.
 */
package com.valdarix.fling.feature.xdaydiscount.ui

import android.view.View
import com.valdarix.fling.MainActivity
import com.valdarix.fling.databinding.ActivityMainBinding
import com.valdarix.fling.databinding.WidgetFurryXdiscountOverlayBinding
import com.valdarix.fling.utils.Overlay
import com.valdarix.fling.utils.asShowHideProxy
import com.valdarix.fling.utils.showSingle
import io.github.hyuwah.draggableviewlib.DraggableView

fun MainActivity.installFurryXdayDiscountOverlay(binding: ActivityMainBinding) {
    val overlay = DraggableView.Builder(
        WidgetFurryXdiscountOverlayBinding.inflate(
            layoutInflater,
            binding.furryOverlay,
            true
        )
            .root
    )
        .build()
        .also { overlay ->
            overlay.view.setOnClickListener {
                DayXdiscountDialog.newInstance("raging", true).showSingle(supportFragmentManager, "Day X discount")
            }
        }
        .asShowHideProxy()
        .also { showHide ->
            furryOverlays.add(Overlay.XdayDiscount, showHide)
            // Starts hidden, so nothing appears until the observer reports a visible state.
            showHide.target.view.visibility = View.GONE
        }

    viewModel.isFurryXdayDiscountVisible().observe(this) { state ->
        if (state.isVisible) {
            // Set before show() so the time is already in place when the view appears.
            overlay.target.view.offerTime = state.timeMs
            overlay.show()
        } else {
            overlay.hide()
        }
    }
}
