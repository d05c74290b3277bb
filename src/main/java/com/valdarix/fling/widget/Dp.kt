package com.valdarix.fling.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit

/** A size of this many dp as a text size (see [dp]). */
@Composable
fun Int.getDp(): TextUnit = dp

@JvmName("getDpOf")
@Composable
fun getDp(value: Int): TextUnit = value.dp
