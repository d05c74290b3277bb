package com.valdarix.fling

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.DataOutputStream
import java.io.File
import java.time.Duration

/** Sound files made for the tests (a WAV tone) in a data folder served by the content server stand-in. */
object TestAudio {
    /** The data folder (setting `fling.data`), holding `audio/chN.wav` of [seconds] each. */
    fun dataDir(seconds: Int = 60, chapters: Int = 2): File {
        val dir = File("target/test-fling-data").absoluteFile
        System.setProperty("fling.data", dir.path)
        repeat(chapters) { wav(File(dir, "audio/ch${it + 1}.wav"), seconds) }
        return dir
    }

    /** 16-bit mono PCM at 8 kHz. */
    fun wav(file: File, seconds: Int) {
        val rate = 8000
        val samples = rate * seconds
        if (file.length() == 44L + samples * 2) return
        file.parentFile.mkdirs()
        DataOutputStream(file.outputStream().buffered()).use { out ->
            fun int32(v: Int) = repeat(4) { out.write(v shr (8 * it) and 255) }
            fun int16(v: Int) = repeat(2) { out.write(v shr (8 * it) and 255) }
            out.writeBytes("RIFF"); int32(36 + samples * 2); out.writeBytes("WAVEfmt ")
            int32(16); int16(1); int16(1); int32(rate); int32(rate * 2); int16(2); int16(16)
            out.writeBytes("data"); int32(samples * 2)
            repeat(samples) { int16((Math.sin(it / 8.0) * 3000).toInt()) }
        }
    }

    /**
     * Lets the main looper's clock run [ms], in steps: the player's own threads run in real time beside it, so each
     * step waits a little for them.
     */
    fun idle(ms: Long) = repeat((ms / STEP_MS).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        Thread.sleep(20)
    }

    private const val STEP_MS = 500L

    /** Idles until [done]: the player's loading threads run in real time, so each step also waits a little. */
    fun idleUntil(done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            idle(STEP_MS)
            Thread.sleep(50)
        }
        error("timed out")
    }
}
