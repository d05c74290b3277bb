package com.valdarix.fling.feature.download

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.scheduler.Requirements
import com.valdarix.fling.R
import com.valdarix.fling.feature.cdn.ContentUriResolver
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Offline downloads of content files (chapter texts and audio), by content id, over media3's [DownloadManager] into
 * the [cache] (keyed by the content server's URI, as a player reading through the cache asks for it). States are read
 * on the thread that built the manager (the main thread).
 */
@OptIn(UnstableApi::class)
class UnifiedDownloadManager(
    private val context: Context,
    private val contentUriResolver: ContentUriResolver,
    private val downloadManager: DownloadManager,
    val cache: SimpleCache,
) {
    companion object {
        /** The folder of the offline downloads' cache. */
        fun getDownloadDirectory(context: Context): File = File(context.filesDir, "downloads")

        private const val PROGRESS_TICK_MS = 250L
    }

    private val downloads = ConcurrentHashMap<String, Download>()
    private val _updates = MutableStateFlow(0)

    /** Counts the changes of any download (state or progress). */
    val updates: StateFlow<Int> = _updates

    private val handler = Handler(downloadManager.applicationLooper)
    private val progressTick = object : Runnable {
        override fun run() {
            downloadManager.currentDownloads.forEach { downloads[it.request.id] = it }
            _updates.value++
            handler.removeCallbacks(this)
            if (downloadManager.currentDownloads.any { it.state == Download.STATE_DOWNLOADING }) handler.postDelayed(this, PROGRESS_TICK_MS)
        }
    }

    init {
        downloadManager.downloadIndex.getDownloads().use { while (it.moveToNext()) downloads[it.download.request.id] = it.download }
        downloadManager.addListener(object : DownloadManager.Listener {
            override fun onDownloadChanged(manager: DownloadManager, download: Download, finalException: Exception?) {
                downloads[download.request.id] = download
                if (download.state == Download.STATE_FAILED) {
                    Log.e("Downloads", "download of ${download.request.id} failed", finalException)
                    Toast.makeText(context, R.string.offline_mode_download_failed, Toast.LENGTH_LONG).show()
                }
                progressTick.run()
            }

            override fun onDownloadRemoved(manager: DownloadManager, download: Download) {
                downloads.remove(download.request.id)
                progressTick.run()
            }
        })
        // The screens offer downloads only online, and the content server may be on this machine (loopback needs no
        // network): no network requirement holds the queue back.
        downloadManager.requirements = Requirements(0)
        downloadManager.resumeDownloads()
    }

    /** Starts (or restarts after a failure) the download of a content file from the content server. */
    fun download(contentId: String) {
        val request = DownloadRequest.Builder(contentId, contentUriResolver.resolve(contentId)).build()
        downloadManager.addDownload(request)
    }

    /** Stops a download that has not finished and drops what it fetched; a finished one stays. */
    fun cancel(contentId: String) {
        if (!isDownloaded(contentId)) downloadManager.removeDownload(contentId)
    }

    /** Removes a download and its file from the cache. */
    fun remove(contentId: String) = downloadManager.removeDownload(contentId)

    fun removeAll() = downloadManager.removeAllDownloads()

    fun isDownloaded(contentId: String): Boolean = downloads[contentId]?.state == Download.STATE_COMPLETED

    fun isRemoving(): Boolean = downloads.values.any { it.state == Download.STATE_REMOVING }

    /** Bytes of the finished downloads. */
    fun downloadedBytes(): Long = downloads.values.filter { it.state == Download.STATE_COMPLETED }.sumOf { it.bytesDownloaded }

    /** The storage check: room for [bytes] more in the downloads' folder. */
    fun hasEnoughSpace(bytes: Long): Boolean = getDownloadDirectory(context).let { it.mkdirs(); it.usableSpace > bytes }

    /** A content file's text: from the cache when downloaded, else from the content server. */
    fun readText(contentId: String): String {
        val source = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
            .setCacheWriteDataSinkFactory(null).createDataSource()
        return DataSourceInputStream(source, DataSpec(contentUriResolver.resolve(contentId))).use { it.readBytes().decodeToString() }
    }

    fun chapterState(contentId: String, isNetworkConnected: Boolean = true): ChapterUiState {
        val state = downloads[contentId]?.state
        val active = state == Download.STATE_QUEUED || state == Download.STATE_DOWNLOADING || state == Download.STATE_RESTARTING
        return ChapterUiState(
            contentId = contentId,
            isDownloading = active,
            isCompleted = state == Download.STATE_COMPLETED,
            progress = if (state == Download.STATE_COMPLETED) 1f else (downloads[contentId]?.percentDownloaded ?: 0f).coerceAtLeast(0f) / 100,
            isRemoving = state == Download.STATE_REMOVING,
            isCanDownloading = isNetworkConnected && (state == null || state == Download.STATE_FAILED || state == Download.STATE_STOPPED),
        )
    }

    fun bookState(contentIds: List<String>, isNetworkConnected: Boolean = true): BookDownloadUiState {
        val chapters = contentIds.map { chapterState(it, isNetworkConnected) }
        return when {
            chapters.any { it.isRemoving } -> BookDownloadUiState.Deleting(chapters)
            chapters.any { it.isDownloading } -> BookDownloadUiState.Downloading(
                chapters,
                isAllBookDownloading = chapters.all { it.isDownloading || it.isCompleted },
                bookProgress = chapters.map { it.progress }.average().toFloat(),
            )
            chapters.isNotEmpty() && chapters.all { it.isCompleted } -> BookDownloadUiState.Downloaded(chapters)
            chapters.any { it.isCompleted } -> BookDownloadUiState.Partial(chapters, isNetworkConnected)
            else -> BookDownloadUiState.Idle(chapters, isNetworkConnected)
        }
    }

    /** A book's downloads (and each chapter's in its chapters), anew on each change. */
    fun bookStateFlow(contentIds: List<String>, isNetworkConnected: Boolean = true): Flow<BookDownloadUiState> =
        updates.map { bookState(contentIds, isNetworkConnected) }.distinctUntilChanged()
}
