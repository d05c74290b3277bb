package com.valdarix.fling.utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt

/** This text with each occurrence of [part] tinted [color]; a null or absent part leaves it plain. */
fun String.colorSpanned(part: String?, @ColorInt color: Int): SpannableString {
    val spannable = SpannableString(this)
    if (part.isNullOrEmpty()) return spannable
    var start = indexOf(part)
    while (start >= 0) {
        spannable.setSpan(ForegroundColorSpan(color), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        start = indexOf(part, start + part.length)
    }
    return spannable
}
