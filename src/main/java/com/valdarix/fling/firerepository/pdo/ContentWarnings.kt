package com.valdarix.fling.firerepository.pdo

/** A book's content warnings: triggers and kinds of ending. */
data class ContentWarnings(val triggers: List<String> = emptyList(), val endings: List<String> = emptyList())

fun ContentWarnings?.areEmpty(): Boolean = this == null || (triggers.isEmpty() && endings.isEmpty())
