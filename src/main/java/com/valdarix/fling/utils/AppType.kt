package com.valdarix.fling.utils

/** The app's flavours (see [Clone.appType]); [isDarkClone]: the flavour's own look is the dark one. */
enum class AppType(val isDarkClone: Boolean = false) {
    DEFAULT, LOVELLA, CADENCE, LOVE_NOVEL, REVERIE, DESIRA, ELLAROSE, MOONLIT, MYLUNA, SERENADE, LUNARA, CRAVE,
    NOCTALE(true), MOONFANG(true), SHADOWLUNE(true), ALLURE, SWOON, MOONARA, LUNESSA, MOONVELLE, LUNELLE,
    RICH_NOVEL, AMORA, LOVELIT, NOIRLIT(true)
}
