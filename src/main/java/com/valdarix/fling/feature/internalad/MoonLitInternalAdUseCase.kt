/*
 * Picks a bundled ad video that differs from the last one shown and saves that choice. It also
 * passes ad results from push to observe through one unbuffered channel.
 */
package com.valdarix.fling.feature.internalad

import android.net.Uri
import com.valdarix.fling.ads.InternalAdUseCase
import com.valdarix.fling.domain.data.AppLocalStorage
import com.google.firebase.crashlytics.FirebaseCrashlytics
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class MoonLitInternalAdUseCase @Inject constructor(
    private val appLocalStorage: AppLocalStorage
) : InternalAdUseCase {

    private val channel = Channel<InternalAdUseCase.AdResult>()

    private val availableAds = listOf(
        "asset:///ads/internal_ads_1.mp4",
        "asset:///ads/internal_ads_2.mp4",
        "asset:///ads/internal_ads_3.mp4"
    )

    /**
     * If a last ad is stored, the random pick comes from the other two entries. Any exception is
     * sent to Crashlytics and the method returns null.
     */
    override fun getAdUri(): Uri? = runCatching {
        val last = appLocalStorage.lastSeenInternalAd.orEmpty()
        val ad = availableAds.filter { it != last }.randomOrNull()
        appLocalStorage.lastSeenInternalAd = ad
        ad?.let(Uri::parse)
    }.onFailure {
        FirebaseCrashlytics.getInstance().recordException(it)
    }.getOrNull()

    override fun observe(): Flow<InternalAdUseCase.AdResult> = channel.receiveAsFlow()

    override fun push(result: InternalAdUseCase.AdResult) {
        // trySend never suspends; if no collector is waiting, the result is dropped.
        channel.trySend(result)
    }
}
