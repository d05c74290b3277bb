package com.valdarix.fling.ui.audio

import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R

/**
 * The activity's audio player ([MainActivity.Player]): [AudioPlayerFragment] in the bottom sheet `player_sheet`,
 * expanded as the full player, collapsed to its top row as the mini player, or hidden.
 */
open class PlayerSheet(private val activity: MainActivity) {
    private var onHidden: (() -> Unit)? = null

    private val behavior: BottomSheetBehavior<View> by lazy {
        activity.binding.playerSheet.setOnClickListener { if (isMiniPlayer()) show("player", true) }
        BottomSheetBehavior.from<View>(activity.binding.playerSheet).apply {
            isHideable = true
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) onHidden?.also { onHidden = null }?.invoke()
                    fragment()?.onSheetStateChanged(newState)
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
            })
        }
    }

    private val viewModel: AudioPlaybackViewModel
        get() = ViewModelProvider(activity)[AudioPlaybackViewModel::class.java]

    /** The media3 player that plays the books' audio. */
    val mediaPlayer: androidx.media3.common.Player get() = viewModel.mediaPlayer

    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.player_sheet) as? AudioPlayerFragment

    /**
     * Shows the player, starting [bookId] at [startEpisodeIndex] (-1: where it was left) when given. It opens full,
     * or as the mini player when [source] is "miniplayer", when it was [fromMiniPlayer] or not [openFullScreen].
     */
    fun show(
        source: String,
        animate: Boolean,
        bookId: String? = null,
        startEpisodeIndex: Int = -1,
        fromMiniPlayer: Boolean = false,
        isDownloadedEpisode: Boolean = false,
        openFullScreen: Boolean = true,
        chapterProgress: Float? = null,
    ) {
        if (fragment() == null) {
            activity.supportFragmentManager.beginTransaction()
                .replace(R.id.player_sheet, AudioPlayerFragment())
                .commitNow()
        }
        activity.binding.playerSheet.isVisible = true
        bookId?.let { viewModel.playBook(source, it, startEpisodeIndex, chapterProgress) }
        val mini = source == "miniplayer" || fromMiniPlayer || !openFullScreen
        behavior.state = if (mini) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
    }

    fun minimize() {
        if (!isHidden()) behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /** Hides the player, then runs [onHidden]. */
    fun hide(onHidden: () -> Unit = {}) {
        if (isHidden()) return onHidden()
        this.onHidden = onHidden
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun stop() = viewModel.stop()

    fun isMiniPlayer(): Boolean = behavior.state == BottomSheetBehavior.STATE_COLLAPSED

    fun isHidden(): Boolean = behavior.state == BottomSheetBehavior.STATE_HIDDEN
}
