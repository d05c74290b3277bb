package com.valdarix.fling.shortz.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import com.valdarix.fling.widget.dp

/** A text size of [value] that ignores the user's font scale. */
@Composable
fun getNonScaledSp(value: Int): TextUnit = value.dp
