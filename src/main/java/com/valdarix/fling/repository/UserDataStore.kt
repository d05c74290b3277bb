package com.valdarix.fling.repository

import android.content.Context
import com.valdarix.fling.FlingParams
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/** What the user sends (reviews, content feedback): one JSON object a line in `<name>.jsonl` of the user's data folder. */
@Singleton
class UserDataStore @Inject constructor(@ApplicationContext private val context: Context) {

    fun file(name: String) = File(FlingParams.dataDir(context), "$name.jsonl")

    @Synchronized
    fun append(name: String, document: Map<String, Any?>) {
        file(name).apply { parentFile?.mkdirs() }.appendText(JSONObject(document).toString() + "\n")
    }

    /** The documents of `<name>.jsonl`; none without the file. */
    fun read(name: String): List<JSONObject> =
        file(name).takeIf { it.exists() }?.readLines().orEmpty()
            .mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
}
