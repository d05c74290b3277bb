package com.valdarix.fling.feature.text_books

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.media3.common.Player
import androidx.navigation.fragment.findNavController
import com.valdarix.fling.MainActivity
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf

/** Whether the shared audio player is playing (or buffering to play). */
data class MediaPlaybackState(val isPlayingOrBuffering: Boolean)

/**
 * A screen under the home navigation that shows alongside the shared audio player: its toolbar's up
 * button leaves the screen, and it can watch the player's state.
 */
abstract class HomePlayerNavFragment : Fragment() {

    open fun getToolbar(): Toolbar? = null

    /** The app's audio player: the activity's ([MainActivity.player]). */
    protected open val mediaController: Player? get() = (activity as? MainActivity)?.player?.mediaPlayer

    /** The player's playing state, now and on each change. */
    protected val mediaPlaybackState: Flow<MediaPlaybackState>
        get() = mediaController?.let { player ->
            callbackFlow {
                val state = { MediaPlaybackState(player.isPlaying || player.playWhenReady && player.playbackState == Player.STATE_BUFFERING) }
                trySend(state())
                val listener = object : Player.Listener {
                    override fun onEvents(player: Player, events: Player.Events) { trySend(state()) }
                }
                player.addListener(listener)
                awaitClose { player.removeListener(listener) }
            }
        } ?: flowOf(MediaPlaybackState(false))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getToolbar()?.setNavigationOnClickListener { onBarNavigationUp() }
    }

    open fun onBarNavigationUp() {
        findNavController().popBackStack()
    }
}
