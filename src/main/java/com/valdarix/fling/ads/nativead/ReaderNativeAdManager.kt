package com.valdarix.fling.ads.nativead

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.FlingAnalitycs
import com.valdarix.fling.stub.ads.AdsSdk

/** The native ads between the reader's chapters: loaded ahead ([preload]), shown at chapter ends, counted per session. */
class ReaderNativeAdManager(private val context: Context, private val adUnitId: String, private val analytics: FlingAnalitycs) {
    private var headline: String? = null
    private var viewed = 0
    private var destroyed = false

    fun preload() = AdsSdk.loadNative(adUnitId) { if (!destroyed) headline = it }

    /** Puts the loaded ad into [container] and loads the next one. */
    fun showAd(container: ViewGroup) {
        val ad = headline ?: return
        container.addView(TextView(context).apply { text = ad; setTextColor(context.getColor(R.color.native_ad_text)) })
        viewed++
        analytics.logEvent(AnalyticsEvent("Native_Ad_Shown", mapOf("ad_unit" to adUnitId)))
        preload()
    }

    fun getAdsViewedInSession(): Int = viewed

    fun clearAdsViewedInSession() {
        viewed = 0
    }

    fun destroy() {
        destroyed = true
        headline = null
    }
}
