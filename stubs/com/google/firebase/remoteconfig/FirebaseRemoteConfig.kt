// Stand-in for the remote-config service (not served here): the values are the keys of a JSON object read from the
// settings file shipped with the app (assets/remote_config.json), each overridden by the same key in an optional file
// of the user's (the `overrides` file, see README).
package com.google.firebase.remoteconfig

import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.InputStream

class FirebaseRemoteConfig(defaults: InputStream?, overrides: File) {
    private val values: Map<String, Any?> = HashMap<String, Any?>().apply {
        listOfNotNull(
            runCatching { defaults?.bufferedReader()?.use { it.readText() } }.getOrNull(),
            overrides.takeIf { it.isFile }?.readText(),
        ).forEach { text ->
            runCatching { JSONObject(text) }
                .onSuccess { json -> json.keys().forEach { put(it, json.opt(it)) } }
                .onFailure { Log.e("RemoteConfig", "unreadable settings", it) }
        }
    }

    fun getString(key: String): String = values[key]?.toString().orEmpty()

    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L
}
