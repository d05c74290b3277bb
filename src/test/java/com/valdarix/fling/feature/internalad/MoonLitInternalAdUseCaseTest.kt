/*
 * Checks that the internal ad use case, created anew for every pick on the same shared
 * preferences, never returns the same ad twice in a row and that each returned URI names a
 * readable app asset. Thirty consecutive picks are compared, so the last seen ad must be kept in
 * storage across instances.
 */
package com.valdarix.fling.feature.internalad

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.valdarix.fling.FlingApp
import com.valdarix.fling.domain.data.AppLocalStorage
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class MoonLitInternalAdUseCaseTest {
    @Test
    fun neverPlaysTheLastSeenAdAgain() {
        val context = RuntimeEnvironment.getApplication()
        val storage = AppLocalStorage(context.getSharedPreferences("appStorage", Context.MODE_PRIVATE))
        var last = MoonLitInternalAdUseCase(storage).getAdUri().toString()
        repeat(30) {
            val next = MoonLitInternalAdUseCase(storage).getAdUri().toString()
            assertNotEquals(last, next)
            assertTrue(context.assets.open(next.removePrefix("asset:///")).use { it.read() } >= 0)
            last = next
        }
    }
}
