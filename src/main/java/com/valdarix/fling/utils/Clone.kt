/*
 * Returns constant settings: ad events off, fixed app type, single genre, main categories only.
 */
package com.valdarix.fling.utils

object Clone {
    fun shouldSendAmplitudeAdEvents() = false

    val appType: AppType
        get() = AppType.MOONLIT

    val isMonoGenre: Boolean
        get() = true

    val isShowOnlyMainCategories: Boolean
        get() = true
}
