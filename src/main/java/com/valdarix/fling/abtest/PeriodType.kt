package com.valdarix.fling.abtest

/** The subscription periods a paywall group offers, for analytics: "weekly", "weekly_yearly", "weekly_quarterly"... */
fun FreeSubGroup.getPeriodType(): String =
    listOf("Weekly", "Quarterly", "Yearly").filter { name.contains(it) }.joinToString("_") { it.lowercase() }
