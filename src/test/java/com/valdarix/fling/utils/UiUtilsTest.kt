/*
 * Checks two formatters' short labels: byte sizes step by 1024 (1536 B is 1.5 KB), counts by 1000
 * (12,345 is 12.3K, 2,000,000 is 2M).
 */
package com.valdarix.fling.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class UiUtilsTest {
    @Test
    fun sizesAndCountsAreShortAndReadable() {
        assertEquals(listOf("512 B", "1.5 KB", "12.3 MB", "2.0 GB"),
            listOf(512L, 1536L, 12_900_000L, 2L * 1024 * 1024 * 1024).map { it.bytesToFormattedSize() })
        assertEquals(listOf("4.7", "950", "12.3K", "2M"), listOf(4.7, 950, 12_345, 2_000_000).map { it.formatShortForm() })
    }
}
