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

    // The reader's calls, in their smallest form until the offline downloads are written (their own issue): nothing is
    // downloaded yet, so nothing is removed or cancelled.
    fun isDownloaded(contentId: String): Boolean = false

    fun hasEnoughSpace(bytes: Long): Boolean = getDownloadDirectory(context).let { it.mkdirs(); it.usableSpace > bytes }

    fun download(contentId: String) = Unit

    fun cancel(contentId: String) = Unit

    fun remove(contentId: String) = Unit
}
