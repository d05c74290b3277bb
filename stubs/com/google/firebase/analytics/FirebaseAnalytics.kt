// Stand-in for the analytics SDK (not served here): logged events go to the log.
package com.google.firebase.analytics

import android.util.Log

object FirebaseAnalytics {
    fun logEvent(name: String, params: Map<String, Any?>) {
        Log.i("Analytics", "$name $params")
    }
}
