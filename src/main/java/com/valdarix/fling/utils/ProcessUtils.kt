package com.valdarix.fling.utils

import android.app.Application
import android.os.Build

fun isMainProcess(): Boolean {
    return try {
        // The main process is named after the application id (the manifest package).
        getProcessName() == "com.valdarix.fling"
    } catch (t: Throwable) {
        // If the process name cannot be read, treat this as the main process so main-only setup
        // still runs.
        true
    }
}

private fun getProcessName(): String? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return Application.getProcessName()
    } else {
        // Before API 28 the process name is only reachable through the hidden ActivityThread API
        val clazz = Class.forName("android.app.ActivityThread")
        val method = clazz.getDeclaredMethod("currentProcessName")
        return method.invoke(null) as String?
    }
}
