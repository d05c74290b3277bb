/*
 * Decides what a download tap does: premium users and buyers of the book get the download callback
 * at once, and anyone else gets the buy-book sheet. Both entry points share the same test and the
 * same offer. They differ only in whether one episode index or the whole book goes to the
 * callback. The offer logs its showing, then opens the sheet on its choose-option page, marked as
 * coming from a download.
 */
package com.valdarix.fling.ui.book.helper

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.manager.FlingPaywallAdsManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.feature.buy_book.BuyBookBottomSheetDialog
import com.valdarix.fling.feature.buy_book.BuyBookPage
import com.valdarix.fling.utils.showSingle

/**
 * Offline downloads are for premium users and bought books: for them a download starts at once
 * ([onDownloadEpisode], [onDownloadAllBook]); anyone else is offered the book or premium first.
 */
class FreeFmBookDownloadHelper(
    private val activity: Fragment,
    private val adsManager: FlingPaywallAdsManager,
    private val appLocalStorage: AppLocalStorage,
    private val analytics: SwissKnifeAnalytics,
    private val remoteConfig: FlingRemoteConfig,
    private val onDownloadEpisode: (Int) -> Unit,
    private val onDownloadAllBook: () -> Unit,
) {
    fun onDownloadEpisodeClicked(
        fragmentManager: FragmentManager, episodeId: EpisodeId, isSubscriptionActive: Boolean, isBought: Boolean, isDiscount: Boolean, sourceFrom: String,
    ) {
        // Only the episode's index reaches the callback; its book id is used only when the offer
        // is shown.
        if (isSubscriptionActive || isBought) onDownloadEpisode(episodeId.episodeIndex) else offer(fragmentManager, episodeId.bookId, isDiscount, sourceFrom)
    }

    fun onDownloadAllBookClicked(
        fragmentManager: FragmentManager, bookId: String, isSubscriptionActive: Boolean, isBought: Boolean, isDiscount: Boolean, sourceFrom: String,
    ) {
        if (isSubscriptionActive || isBought) onDownloadAllBook() else offer(fragmentManager, bookId, isDiscount, sourceFrom)
    }

    private fun offer(fm: FragmentManager, bookId: String, wheelDiscount: Boolean, source: String) {
        analytics.log(AnalyticsEvent("Offline_Download_Offer_Shown", mapOf("source" to source, "book_id" to bookId)))
        // The source fills both of the sheet's first two arguments, and the wheel-discount flag
        // passes through as wasDiscountEnabled.
        BuyBookBottomSheetDialog.newInstance(
            source, source, "offline_download", initPage = BuyBookPage.ChooseOption,
            wasDiscountEnabled = wheelDiscount, fromDownloadEpisode = true, bookId = bookId,
        ).showSingle(fm, "BuyBookDialog")
    }
}
