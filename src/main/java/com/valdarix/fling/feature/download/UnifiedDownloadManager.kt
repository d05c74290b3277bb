package com.valdarix.fling.feature.download

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import com.valdarix.fling.feature.cdn.ContentUriResolver
import java.io.File

@OptIn(UnstableApi::class)
class UnifiedDownloadManager(
    private val context: Context,
    private val contentUriResolver: ContentUriResolver,
    private val downloadManager: DownloadManager,
    private val cache: SimpleCache,
) {
    companion object {
        /** The folder of the offline downloads' cache. */
        fun getDownloadDirectory(context: Context): File = File(context.filesDir, "downloads")
    }
}
