package com.valdarix.fling.ui

import android.view.View
import androidx.annotation.AttrRes
import com.google.android.material.snackbar.Snackbar
import com.valdarix.fling.R
import com.valdarix.fling.utils.getAttrColor

/** Error messages at the bottom of the screen that holds [view]. */
class FlingSnackbar(private val view: View) {
    fun showError(message: String) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }
}

/** A hint popup over the screen of [view], above its [anchorView]. */
class FlingHintSnackbar private constructor(private val snackbar: Snackbar) {
    enum class ColorScheme(@AttrRes val background: Int, @AttrRes val text: Int) {
        Purple(R.attr.bgMainPrimaryBrand, R.attr.contentMainPrimary)
    }

    var anchorView: View?
        get() = snackbar.anchorView
        set(value) { snackbar.anchorView = value }

    val isShown: Boolean get() = snackbar.isShown

    /** [block] runs each time the hint has appeared. */
    fun onShown(block: () -> Unit) {
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onShown(sb: Snackbar?) = block()
        })
    }

    fun show() = snackbar.show()

    fun dismiss() = snackbar.dismiss()

    companion object {
        fun make(view: View, colorScheme: ColorScheme, text: String): FlingHintSnackbar {
            val ctx = view.context
            return FlingHintSnackbar(Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                .setBackgroundTint(ctx.getAttrColor(colorScheme.background))
                .setTextColor(ctx.getAttrColor(colorScheme.text)))
        }
    }
}
