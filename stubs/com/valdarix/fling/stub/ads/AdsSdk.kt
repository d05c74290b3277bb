// Stand-in for the ad network SDK (rewarded ads and ad breaks; the reader's native ads: ReaderNativeAdManager), which
// the registry does not serve. Every ad loads at once (fill), "shows" without drawing anything and reports a completed watch.
// Test code may set [fill] to false to get no-fill answers.
package com.valdarix.fling.stub.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

object AdsSdk {
    /** Test code only: false makes every load answer no fill. */
    @Volatile
    var fill = true

    private val main = Handler(Looper.getMainLooper())

    /** Loads a rewarded ad (also used for ad breaks); [onLoaded] gets true when one is ready. */
    fun loadRewarded(adUnitId: String, onLoaded: (Boolean) -> Unit) {
        main.post { onLoaded(fill) }
    }

    /** Shows the loaded rewarded ad; [onClosed] gets true when it was watched to the end (always, here). */
    fun showRewarded(activity: Activity, adUnitId: String, onClosed: (Boolean) -> Unit) {
        main.post { onClosed(!activity.isFinishing) }
    }
}
