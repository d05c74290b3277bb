/*
 * The keyboard state is computed from a global layout listener that is attached only while this
 * LiveData has active observers. On each layout pass it reads the root window insets and checks
 * IME visibility. It updates the value only when that state changed.
 */
package com.valdarix.fling.utils

import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LiveData

/** Posts OPEN or CLOSED as the soft keyboard shows or hides over [view]'s window. */
class KeyboardTriggerBehavior(private val view: View?) : LiveData<KeyboardTriggerBehavior.KeyboardStatus>() {

    sealed class KeyboardStatus {
        object OPEN : KeyboardStatus()
        object CLOSED : KeyboardStatus()
    }

    /**
     * Returns without a change while the view is null or has no root insets, for example before it
     * is attached.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val insets = view?.let { ViewCompat.getRootWindowInsets(it) } ?: return@OnGlobalLayoutListener
        val status = if (insets.isVisible(WindowInsetsCompat.Type.ime())) KeyboardStatus.OPEN else KeyboardStatus.CLOSED
        // value starts null, so the first layout with insets always publishes a state.
        if (value != status) value = status
    }

    override fun onActive() {
        view?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Removing the listener here stops the view tree from calling it once nobody observes.
     */
    override fun onInactive() {
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
    }
}
