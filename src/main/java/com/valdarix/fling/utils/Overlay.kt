package com.valdarix.fling.utils

import android.view.View
import io.github.hyuwah.draggableviewlib.DraggableView

/** The floating overlays of the main screen. */
enum class Overlay { XdayDiscount }

/** Shows and hides a floating overlay; [target] keeps the overlay's own view type. */
class ShowHideProxy<T : View>(val target: DraggableView<T>) {
    fun show() {
        target.view.visibility = View.VISIBLE
    }

    fun hide() {
        target.view.visibility = View.GONE
    }
}

fun <T : View> DraggableView<T>.asShowHideProxy(): ShowHideProxy<T> = ShowHideProxy(this)
