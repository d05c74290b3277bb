package com.valdarix.fling.ui.rewards

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valdarix.fling.R

// Smallest compiling form of the gifts widgets, written by the reader while buybook's (their owner's) are not on main:
// the owner's version replaces this file.

data class RewardState(
    val progress: Float = 0f,
    val isReadyToCollectAnything: Boolean = false,
    val isClaimedAllGiftsToday: Boolean = false,
    val isInverted: Boolean = false,
)

class RewardsProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun updateState(state: RewardState) = invalidate()
}

class CrystalCounterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun setCount(count: Int) {
        findViewById<TextView>(R.id.widget_crystal_counter_text)!!.text = count.toString()
    }
}
