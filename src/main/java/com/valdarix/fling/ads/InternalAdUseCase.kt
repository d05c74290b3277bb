package com.valdarix.fling.ads

import android.net.Uri
import kotlinx.coroutines.flow.Flow

/** The app's own video ads: which one to play, and the outcome the ad player reports to a waiting screen. */
interface InternalAdUseCase {
    enum class AdResult { Completed, Skipped, Failed }

    fun getAdUri(): Uri?
    fun observe(): Flow<AdResult>
    fun push(result: AdResult)
}
