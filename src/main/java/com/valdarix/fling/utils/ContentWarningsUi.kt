/*
 * Fills a two-row content-warnings card from a ContentWarnings value. Each list is joined with ",
 * ", and a row's views are hidden when its list is empty. The extension form only delegates to the
 * plain function.
 */
package com.valdarix.fling.utils

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.valdarix.fling.firerepository.pdo.ContentWarnings

/** Fills the warnings card: the first row lists the triggers, the second the endings; an empty row is hidden. */
fun updateContentWarningsUi(
    cw: ContentWarnings,
    firstRowTriggers: View,
    firstRowTextView: TextView,
    secondRowTriggers: View,
    secondRowTextView: TextView,
) {
    // Text is set even for an empty list, where it becomes "", so a row that is shown again never
    // keeps stale text.
    firstRowTextView.text = cw.triggers.joinToString(", ")
    firstRowTriggers.isVisible = cw.triggers.isNotEmpty()
    firstRowTextView.isVisible = cw.triggers.isNotEmpty()
    secondRowTextView.text = cw.endings.joinToString(", ")
    secondRowTriggers.isVisible = cw.endings.isNotEmpty()
    secondRowTextView.isVisible = cw.endings.isNotEmpty()
}

/**
 * The extension compiles to the same JVM signature as the plain function (the receiver becomes the
 * first parameter), so it needs its own JVM name.
 */
@JvmName("updateContentWarningsUiOf")
fun ContentWarnings.updateContentWarningsUi(
    firstRowTriggers: View,
    firstRowTextView: TextView,
    secondRowTriggers: View,
    secondRowTextView: TextView,
) = updateContentWarningsUi(this, firstRowTriggers, firstRowTextView, secondRowTriggers, secondRowTextView)
