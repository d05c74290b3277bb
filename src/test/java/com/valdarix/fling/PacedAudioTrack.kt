package com.valdarix.fling

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack takes written samples as played at once, so ExoPlayer would race to the end of a chapter.
 * This one plays them at the track's sample rate on Robolectric's clock, as a device's audio output does: playback
 * advances as the tests (and the start command) let the main looper's time pass. Installed in robolectric.properties,
 * which also instruments media3 so that its System.nanoTime() reads the same clock.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var lastMs = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && lastMs >= 0) playedFrames += (now - lastMs) * track.sampleRate / 1000
        lastMs = now
        playedFrames = minOf(playedFrames, super.getPlaybackHeadPosition().toLong())
        return playedFrames.toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
    }
}
