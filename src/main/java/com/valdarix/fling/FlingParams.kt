package com.valdarix.fling

import android.content.Context
import java.io.File

object FlingParams {
    /** The local content database's schema, an asset shipped with the app. */
    const val localDbPath = "localdb/schema.sql"

    /** The user's data folder: the system property `fling.data` (set by the start command), else one in the app's files. */
    fun dataDir(context: Context): File = System.getProperty("fling.data")?.let(::File) ?: File(context.filesDir, "fling-data")
}
