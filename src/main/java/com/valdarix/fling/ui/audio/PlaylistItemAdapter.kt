/*
 * Binds each BaseEpisodeUi row from four pieces of state set from outside: the episode list, the
 * playing state, the saved progress and the network flag. Each setter replaces its piece and
 * rebinds every row. For each row, onBindViewHolder works out whether it is playing, its percent
 * listened, whether it can be reached offline, its status text and which buttons show. Taps only
 * pass the row's EpisodeId to the constructor callbacks.
 */
package com.valdarix.fling.ui.audio

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.valdarix.fling.R
import com.valdarix.fling.databinding.ListItemPlaylistEpisodeBinding
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.manager.SimpleState
import com.valdarix.fling.domain.usecase.EpisodeProgress
import com.valdarix.fling.ui.data.BaseEpisodeUi

/**
 * The playlist's chapter rows: title, state (playing, in progress, listened), progress, and the read, download and
 * remove buttons; a locked chapter shows its lock and unlock button instead. Offline, a chapter that is not
 * downloaded answers a tap with [onErrorStartReadingClicked].
 */
class PlaylistItemAdapter(
    private val context: Context,
    private val onEpisodeClicked: (EpisodeId) -> Unit,
    private val onStartReadingClicked: (EpisodeId) -> Unit,
    private val onUnlockEpisodeClicked: (EpisodeId) -> Unit,
    private val onDownloadEpisodeClicked: (EpisodeId) -> Unit,
    private val onDeleteEpisodeClicked: (EpisodeId) -> Unit,
    private val onErrorStartReadingClicked: (EpisodeId) -> Unit,
) : RecyclerView.Adapter<PlaylistItemAdapter.Holder>() {

    /**
     * Wraps the generated binding so onBindViewHolder can reach the row's views.
     */
    class Holder(val binding: ListItemPlaylistEpisodeBinding) : RecyclerView.ViewHolder(binding.root)

    private var episodes: List<BaseEpisodeUi> = emptyList()
    private var playing: SimpleState? = null
    private var progress: EpisodeProgress? = null
    /**
     * Starts true, so rows count as reachable until the first network state arrives.
     */
    private var networkConnected = true

    /**
     * Each setter calls notifyDataSetChanged, so any change, however small, rebinds all rows.
     */
    fun setEpisodes(list: List<BaseEpisodeUi>) {
        episodes = list
        notifyDataSetChanged()
    }

    fun setPlayingInfo(state: SimpleState?) {
        playing = state
        notifyDataSetChanged()
    }

    fun setEpisodeProgress(episodeProgress: EpisodeProgress?) {
        progress = episodeProgress
        notifyDataSetChanged()
    }

    fun setNetworkConnected(connected: Boolean) {
        networkConnected = connected
        notifyDataSetChanged()
    }

    override fun getItemCount() = episodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ListItemPlaylistEpisodeBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.binding) {
        val episode = episodes[position]
        val id = episode.episodeId
        // A row is playing only if the state names the same book and chapter index and its
        // isPlaying flag is set. A null or paused state leaves the row not playing.
        val isPlaying = playing?.let { it.bookId == id.bookId && it.currentEpisode == id.episodeIndex && it.isPlaying } == true
        // Progress saved for another book is ignored, so every row of this book reads 0.
        val saved = progress?.takeIf { it.bookId == id.bookId }
        // Chapters before the saved one count as fully listened and later ones as not started.
        // With the saved chapter at index 3 and chapterProgress 42.7, rows 2, 3 and 4 get 100, 42
        // and 0.
        val percent = when {
            saved == null || id.episodeIndex > saved.chapterIndex -> 0
            id.episodeIndex < saved.chapterIndex -> 100
            else -> saved.chapterProgress.toInt()
        }
        // Offline, only downloaded chapters stay reachable.
        val available = networkConnected || episode.isDownloaded
        // Chapter numbers are shown one-based, so episodeIndex 0 reads as chapter 1.
        playlistEpisodeTitle.text = context.getString(R.string.player_episode_description, id.episodeIndex + 1, episode.title)
        playlistEpisodeState.text = context.getString(
            when {
                isPlaying -> R.string.playlist_episode_playing
                !available -> R.string.playlist_episode_offline
                percent >= 100 -> R.string.playlist_episode_listened
                percent > 0 -> R.string.playlist_episode_in_progress
                episode.isDownloaded -> R.string.playlist_episode_downloaded
                else -> R.string.playlist_episode_new
            }
        )
        playlistEpisodeProgress.progress = percent
        // Unreachable rows are dimmed to half opacity.
        root.alpha = if (available) 1f else 0.5f
        root.setOnClickListener {
            // A tap on a locked row does nothing, and neither does a tap on a reachable row
            // without audio.
            when {
                episode.isLocked -> Unit
                !available -> onErrorStartReadingClicked(id)
                episode.hasAudio -> onEpisodeClicked(id)
            }
        }
        playlistEpisodeRead.isVisible = episode.hasText && !episode.isLocked
        // Uses the availability worked out at bind time, which is refreshed on the next rebind.
        playlistEpisodeRead.setOnClickListener { if (available) onStartReadingClicked(id) else onErrorStartReadingClicked(id) }
        // Download shows only for unlocked chapters with audio that are not yet downloaded, and
        // only while online.
        playlistEpisodeDownload.isVisible = episode.hasAudio && !episode.isDownloaded && networkConnected && !episode.isLocked
        playlistEpisodeDownload.setOnClickListener { onDownloadEpisodeClicked(id) }
        // Delete depends only on the download, so it also shows on a locked chapter that is
        // downloaded.
        playlistEpisodeDelete.isVisible = episode.isDownloaded
        playlistEpisodeDelete.setOnClickListener { onDeleteEpisodeClicked(id) }
        playlistEpisodeLocked.isVisible = episode.isLocked
        playlistEpisodeUnlock.isVisible = episode.isLocked
        // The unlock label shows the same price that PlaylistViewModel.unlockEpisode charges.
        playlistEpisodeUnlock.text = context.getString(R.string.playlist_episode_unlock, AudioPlaybackViewModel.EPISODE_UNLOCK_PRICE)
        playlistEpisodeUnlock.setOnClickListener { onUnlockEpisodeClicked(id) }
    }
}
