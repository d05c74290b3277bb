package com.valdarix.fling.utils

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.AttrRes
import androidx.core.content.res.ResourcesCompat

/** The font a theme attribute names, or null. */
fun getAttrFontTypeface(context: Context, @AttrRes attr: Int): Typeface? =
    context.getAttrFont(attr).takeIf { it != 0 }?.let { ResourcesCompat.getFont(context, it) }
