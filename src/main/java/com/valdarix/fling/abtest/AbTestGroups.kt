package com.valdarix.fling.abtest

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valdarix.fling.FlingParams
import com.valdarix.fling.feature.revenuecat_paywall.PaywallConfiguration
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class FreeSubGroup {
    WeeklyDiscountSellbooks, WeeklyBlackFriday2025, WeeklyChristmas2025, WeeklyDiscountQuarterly,
    WeeklyDiscountSellBooksV2purple, WeeklyQuarterlyV2Purple, WeeklyQuarterlyV2PurpleToggle, WeeklySellBooksBlackFriday,
    WeeklySellBooksChristmas, WeeklyV2Toggle, WeeklyV2purple, WeeklyV3, WeeklyYearlySubV1,
}

enum class ShortStoriesGroup { Enabled, Disabled }

/** A remote paywall group, by its name. */
data class PaywallGroup(val name: String) {
    fun getPaywallConfiguration(remoteConfig: FirebaseRemoteConfig) = PaywallConfiguration.from(remoteConfig, name)
}

/**
 * The user's A/B groups, read from the remote settings: the app's assets/remote_config.json, overridden key by key by
 * remote_config.json in the user's data folder (README "Remote settings"). An unknown or empty value means no group.
 */
class AbTests @Inject constructor(@ApplicationContext context: Context) {
    val remoteConfig = FirebaseRemoteConfig(
        runCatching { context.assets.open("remote_config.json") }.getOrNull(),
        File(FlingParams.dataDir(context), "remote_config.json"),
    )

    val freeSubGroup: StateFlow<FreeSubGroup?> = MutableStateFlow(group<FreeSubGroup>("free_sub_group"))
    val shortStoriesGroup: StateFlow<ShortStoriesGroup?> = MutableStateFlow(group<ShortStoriesGroup>("short_stories_group"))
    val noTimeLeftButtonTitleValue: StateFlow<String?> = MutableStateFlow(value("no_time_left_button_title"))
    val paywallGroup: StateFlow<PaywallGroup?> = MutableStateFlow(value("paywall_group")?.let(::PaywallGroup))

    private fun value(key: String) = remoteConfig.getString(key).ifEmpty { null }

    private inline fun <reified T : Enum<T>> group(key: String): T? = enumValues<T>().find { it.name == value(key) }
}
