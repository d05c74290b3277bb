package com.valdarix.fling

import android.content.Context
import java.io.File

object FlingParams {
    private val dataProperty: String? get() = System.getProperty("fling.data")

    /** The user's data folder: the system property `fling.data` (set by the start command), else one in the app's files. */
    fun dataDir(context: Context): File = dataProperty?.let(::File) ?: File(context.filesDir, "fling-data")

    /** The local content database: kept in the data folder when one is set, so that it lasts from start to start. */
    val localDbPath: String get() = dataProperty?.let { File(it, "fling_local.db").absolutePath } ?: "fling_local.db"
}
