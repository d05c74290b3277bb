// Stand-in for the native ads shown inside the reader's text (the ads SDK is not served): it "loads"
// at once, shows a plain "Sponsored" block, and counts each block shown as an ad viewed.
package com.valdarix.fling.ads.nativead

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.valdarix.fling.R

class ReaderNativeAdManager(private val context: Context, private val adUnitId: String, private val analytics: Any? = null) {
    private var loaded = false
    private var adsViewed = 0

    fun preload() {
        loaded = true
    }

    /** Shows a loaded ad in [container] and counts it as viewed. */
    fun showAd(container: ViewGroup) {
        if (!loaded) return
        container.addView(TextView(container.context).apply { setText(R.string.reader_ad) })
        adsViewed++
    }

    fun getAdsViewedInSession(): Int = adsViewed

    fun clearAdsViewedInSession() {
        adsViewed = 0
    }

    fun destroy() {
        loaded = false
    }
}
