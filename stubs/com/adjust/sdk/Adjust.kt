// Stand-in for the attribution SDK (not served here): tracked events go to the log.
package com.adjust.sdk

import android.util.Log

class AdjustEvent(val eventToken: String)

object Adjust {
    fun trackEvent(event: AdjustEvent) {
        Log.i("Attribution", "track ${event.eventToken}")
    }
}
