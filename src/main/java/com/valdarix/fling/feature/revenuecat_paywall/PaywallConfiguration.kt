package com.valdarix.fling.feature.revenuecat_paywall

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valdarix.fling.abtest.FreeSubGroup
import com.valdarix.fling.domain.data.AppLocalStorage
import org.json.JSONObject

/** What the subscription SDK's paywall sells: the subscription with the book, the book, or the subscription. */
enum class PaywallType { SubscriptionWithBook, Book, Subscription }

/**
 * A paywall group's remote configuration (the remote value `paywall_config_<group>`, a JSON object
 * `{"downgrade": "<FreeSubGroup>", "types": ["Subscription", ...]}`): the subscription group it switches the user to,
 * and the SDK paywall types it shows, by preference.
 */
class PaywallConfiguration(val downgradeSubscriptionGroup: FreeSubGroup?, private val types: List<PaywallType>) {

    /** The preferred configured type among [allowed], or null to leave the choice to the A/B groups. */
    fun getConfiguration(localStorage: AppLocalStorage, vararg allowed: PaywallType): PaywallType? =
        types.firstOrNull { it in allowed }

    companion object {
        fun from(remoteConfig: FirebaseRemoteConfig, group: String): PaywallConfiguration? {
            val json = runCatching { JSONObject(remoteConfig.getString("paywall_config_$group")) }.getOrNull() ?: return null
            val types = json.optJSONArray("types")
            return PaywallConfiguration(
                FreeSubGroup.entries.firstOrNull { it.name == json.optString("downgrade") },
                (0 until (types?.length() ?: 0)).mapNotNull { i -> PaywallType.entries.firstOrNull { it.name == types?.optString(i) } },
            )
        }
    }
}
