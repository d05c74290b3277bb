package com.valdarix.fling.widget

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils

/** A text view whose text fades from its text colour at the top to half of it at the bottom. */
class GradientTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateShader()
    }

    override fun setTextColor(color: Int) {
        super.setTextColor(color)
        updateShader()
    }

    private fun updateShader() {
        val color = currentTextColor
        paint.shader = LinearGradient(0f, 0f, 0f, height.toFloat().coerceAtLeast(1f), color,
            ColorUtils.setAlphaComponent(color, 0x80), Shader.TileMode.CLAMP)
        invalidate()
    }
}
