/*
 * Exercises the purchase sheet and the time balance around it: free minutes spent second by
 * second, ad rewards, the paywall, purchases that end unpaid, a bought book read without charge,
 * gifts claimed for minutes and crystal unlocks. Each test starts the app on its own data folder,
 * optionally with a remote_config.json, and reads the time balance through a Hilt entry point so
 * it sees the manager the screens use. The helpers idle the main looper for a second after each
 * step, so clicks, dialog transactions and posted work finish before the next assertion.
 */
package com.valdarix.fling.feature.buy_book

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.navigation.findNavController
import com.valdarix.fling.FlingApp
import com.valdarix.fling.FlingParams
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.closeStarted
import com.valdarix.fling.startAndCloseSplash
import com.valdarix.fling.Screens
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.feature.ads.WatchAdEntryPoint
import com.valdarix.fling.utils.showBuyMissingCrystals
import com.valdarix.fling.ui.book.BuyCrystalsDialog
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.domain.usecase.ContentUnlocker
import com.valdarix.fling.feature.RecsTestSupport
import com.valdarix.fling.feature.gifts.ui.RewardsFragment
import com.valdarix.fling.firerepository.pdo.BookPdo
import com.valdarix.fling.stub.billing.StoreBilling
import com.valdarix.fling.feature.revenuecat_paywall.RevenueCatPaywallDialog
import com.valdarix.fling.utils.showSingle
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BuyBookTest {
    private lateinit var activity: MainActivity
    /**
     * Fetched on each use from the application's Hilt graph, so activity must be started first.
     */
    private val time get() = EntryPointAccessors.fromApplication(activity, WatchAdEntryPoint::class.java).timeBalanceManager()

    /**
     * Advances the main looper clock by one second and runs everything due, including time-based
     * work such as the reading charge checked in the bought-book test.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * After each test, finish what was started and drop the data folder property so the next test
     * sets its own.
     */
    @org.junit.After
    fun clearData() {
        closeStarted()
        System.clearProperty("fling.data")
    }

    private fun start(remoteConfig: String? = null) {
        // a data folder of this test's own, whatever folder an earlier test class left set, ready before the app starts
        val data = java.nio.file.Files.createTempDirectory("buybook").toFile()
        // Set before startAndCloseSplash so the lazily created app reads this folder.
        System.setProperty("fling.data", data.path)
        // Written only when given, into the same folder before the start, e.g. the paywall group
        // in the paywall test.
        remoteConfig?.let { File(data, "remote_config.json").writeText(it) }
        activity = startAndCloseSplash()
        idle()
    }

    /**
     * The three strings and bookId "b1" are fixed for these tests; showSingle under the tag
     * "BuyBookDialog" followed by idle commits the dialog before it is returned.
     */
    private fun openSheet(page: BuyBookPage = BuyBookPage.Start) =
        BuyBookBottomSheetDialog.newInstance("reader", "reader", "no_time_left", initPage = page, wasDiscountEnabled = false, bookId = "b1")
            .also { it.showSingle(activity.supportFragmentManager, "BuyBookDialog"); idle() }

    private fun DialogFragment.click(vararg ids: Int) {
        // Walks the ids from the dialog's decor view, each findViewById searching inside the
        // previous result, so (layout, button) picks the button inside that layout when several
        // layouts share the button id; the last view found is clicked.
        ids.fold<View>(dialog!!.window!!.decorView) { v, id -> v.findViewById(id)!! }.performClick()
        idle()
    }

    /**
     * isShown needs the view and all its ancestors visible, so it tells which page of the sheet is
     * up.
     */
    private fun DialogFragment.shown(id: Int) = dialog!!.findViewById<View>(id)!!.isShown

    /**
     * Texts of the whole dialog window, not only the fragment's view.
     */
    private fun texts(d: DialogFragment) = Screens.visibleTexts(d.dialog!!.window!!.decorView)

    @Test
    fun freeTimeIsSpentSecondBySecondAndTheSheetOpensOnStart() {
        start()
        // The starting balance is FREE_START_MINUTES in seconds; toTime is compared in seconds
        // throughout.
        val full = FlingTimeBalanceManager.FREE_START_MINUTES * 60L
        assertEquals(full, time.timeBalance.toTime())
        // Each call takes one second and reports true while time is left; three calls leave full -
        // 3.
        repeat(3) { assertTrue(time.takeTimeIfAnyCheckHasMore(1)) }
        assertEquals(full - 3, time.timeBalance.toTime())
        // Asking for the full amount when full - 3 remain returns false, yet the balance still
        // ends at 0, as the next line checks.
        assertFalse(time.takeTimeIfAnyCheckHasMore(full.toInt()))
        assertEquals(0L, time.timeBalance.toTime())
        // With no time left the sheet opens on its start page, the choice layout.
        val sheet = openSheet()
        assertTrue(sheet.shown(R.id.layout_choice_option))
        assertFalse(sheet.shown(R.id.layout_buy_book_or_subs))
    }

    @Test
    fun aWatchedAdAddsItsMinutesAndClosesTheSheet() {
        start()
        // Asks for 10 000 seconds; the exact reward check below holds only if this leaves the
        // balance at 0.
        time.takeTimeIfAnyCheckHasMore(10_000)
        val sheet = openSheet()
        val more = sheet.dialog!!.findViewById<TextView>(R.id.btn_get_more_mins)!!
        assertTrue(more.isEnabled)
        assertEquals(activity.getString(R.string.btn_more_minutes_buy_book_choice_option), more.text.toString())
        // One click must add the reward and dismiss the sheet within the following one-second
        // idle.
        sheet.click(R.id.btn_get_more_mins)
        assertEquals(FlingTimeBalanceManager.AD_REWARD_MINUTES * 60L, time.timeBalance.toTime())
        assertFalse(sheet.isAdded)
    }

    @Test
    fun goAdFreeOpensThePaywallTheRemoteSettingsName() {
        // The remote config names group "g", whose paywall config lists the types Book and
        // Subscription.
        start("""{"paywall_group": "g", "paywall_config_g": {"types": ["Book", "Subscription"]}}""")
        val sheet = openSheet()
        sheet.click(R.id.layout_choice_option, R.id.btn_go_ad_free)
        // The paywall is a child of the sheet, so it is looked up on the sheet's child fragment
        // manager.
        val paywall = sheet.childFragmentManager.findFragmentByTag("RevenueCatPaywallDialog") as RevenueCatPaywallDialog
        assertTrue(texts(paywall).any { "Moonlit Vows" in it })
    }

    @Test
    fun buyingEndsUnpaidAndTheSheetStaysThenBackAndClose() {
        start()
        val sheet = openSheet(BuyBookPage.RemoveAds)
        // From the remove-ads page, buying premium moves to the buy-book-or-subscription page.
        sheet.click(R.id.layout_remove_ads, R.id.buy_premium_button)
        assertTrue(sheet.shown(R.id.layout_buy_book_or_subs))
        sheet.click(R.id.layout_buy_book_or_subs, R.id.layout_item_subs)
        sheet.click(R.id.layout_buy_book_or_subs, R.id.layout_item_buy_book)
        // With StoreBilling.paidForTests left false, picking the subscription, the book and then
        // buying all end unpaid, and the sheet stays on that page.
        sheet.click(R.id.layout_buy_book_or_subs, R.id.btn_go_ad_free)
        assertTrue(sheet.isAdded && sheet.shown(R.id.layout_buy_book_or_subs))
        // Back returns to the remove-ads page the sheet was opened on; close then removes the
        // sheet.
        sheet.click(R.id.btn_back)
        assertTrue(sheet.shown(R.id.layout_remove_ads))
        sheet.click(R.id.btn_close)
        assertFalse(sheet.isAdded)
    }

    @Test
    fun aBookBoughtFromTheSheetIsReadWithoutChargeAndDownloadsWithoutTheOffer() {
        // Makes purchases succeed here; the finally block resets it so later tests get unpaid
        // purchases again.
        StoreBilling.paidForTests = true
        try {
            start()
            // The chapter's text is a file under the app's data folder, referenced by the relative
            // path "b1/1.txt" in the book record below.
            File(FlingParams.dataDir(activity), "b1").apply { mkdirs() }.resolve("1.txt").writeText("Night fell.")
            (activity.application as FlingApp).localDbSync.flingLocalDb.updateBook("en", BookPdo("b1", mapOf("locale" to "en",
                "title" to "Moonlit Vows", "chapters" to listOf(mapOf("id" to "c1", "title" to "One", "text" to "b1/1.txt")))))
            // The reader opens while the book is not yet bought.
            activity.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_text_book, bundleOf("bookId" to "b1"))
            RecsTestSupport.waitFor("the text") { "Night fell." in Screens.visibleTexts(activity.window.decorView) }
            // The balance is read before one second of idling; a smaller value after it shows
            // reading an unbought book is charged.
            val charged = time.timeBalance.toTime().also { idle() }
            assertTrue(time.timeBalance.toTime() < charged)

            // Buys the book from the sheet's choose-option page.
            openSheet(BuyBookPage.ChooseOption).click(R.id.layout_buy_book_or_subs, R.id.btn_go_ad_free)
            val balance = time.timeBalance.toTime()
            // Three more seconds with no drop show the bought book is no longer charged.
            repeat(3) { idle() }
            assertEquals(balance, time.timeBalance.toTime())

            activity.findViewById<View>(R.id.tab_episodes)!!.performClick()
            idle()
            val episodes = activity.findViewById<View>(R.id.episodes_recycler)!!
            episodes.findViewById<View>(R.id.chapter_download_button)!!.performClick()
            // The remove button showing on the chapter row marks the download as finished.
            RecsTestSupport.waitFor("the download") { episodes.findViewById<View>(R.id.chapter_remove_button)!!.isShown }
            // The reader is the single fragment under the navigation host.
            val reader = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.single()
            // No purchase sheet was opened on the reader for the download, since the book is
            // owned.
            assertNull(reader.childFragmentManager.findFragmentByTag("BuyBookDialog"))
        } finally {
            StoreBilling.paidForTests = false
        }
    }

    @Test
    fun anUnlockedGiftIsClaimedForItsMinutes() {
        start()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        fun openGifts(): RewardsFragment {
            nav.navigate(R.id.nav_gifts, bundleOf("page" to 0))
            idle()
            return activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                .childFragmentManager.fragments.filterIsInstance<RewardsFragment>().single()
        }
        // Kept from the first opening and checked again after the claim on the second one, so the
        // claim must reach this same gift state.
        val gifts = openGifts().giftManager
        // 300 calls of one listened second each unlock the 5-minute bonus.
        repeat(5 * 60) { gifts.increaseListenedSeconds(false) }
        assertEquals(5, gifts.unreceivedBonus.rewardMinutes)
        // Leaving and reopening the screen lists the unlocked gift.
        nav.popBackStack()
        idle()
        val before = time.timeBalance.toTime()
        val screen = openGifts()
        // The rewards screen shows in a dialog, so its list is found through that dialog; the
        // first row holds the unlocked gift.
        screen.dialog!!.findViewById<android.view.ViewGroup>(R.id.gifts_list)!!.getChildAt(0).findViewById<View>(R.id.btn_claim_gift)!!.performClick()
        // Claiming adds 5 minutes, 300 seconds, and clears the pending bonus.
        assertEquals(before + 5 * 60, time.timeBalance.toTime())
        assertEquals(0, gifts.unreceivedBonus.rewardMinutes)
    }

    @Test
    fun anUnlockSpendsCrystalsAndTooFewShowTheCrystalOffer() {
        start()
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_gifts, bundleOf("page" to 1))
        idle()
        // The coin use case comes from the rewards screen opened on page 1, so the unlocker spends
        // the balance the app shows.
        val coins = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.filterIsInstance<RewardsFragment>().single().coinTransactionUseCase
        val unlocker = ContentUnlocker(coins, RevenueCatRepository(activity, AppLocalStorage(activity.getSharedPreferences("appStorage", 0))))
        // Each crystal demand opens the buy-missing-crystals dialog on the activity.
        unlocker.crystalDemandData.observeForever { it?.let { d -> showBuyMissingCrystals(d, "reader", activity.supportFragmentManager) } }
        val held = coins.balance.value
        var unlocked = 0
        // Spending all but 2 crystals succeeds and runs the callback once.
        assertTrue(unlocker.unlock(held - 2) { unlocked++ })
        assertEquals(2, coins.balance.value)
        // Asking for 5 with 2 held fails, leaves the balance and the callback count unchanged, and
        // raises a demand.
        assertFalse(unlocker.unlock(5) { unlocked++ })
        idle()
        assertEquals(listOf(1, 2), listOf(unlocked, coins.balance.value))
        val offer = activity.supportFragmentManager.findFragmentByTag("BuyCrystals") as BuyCrystalsDialog
        // The offer names the missing amount, 5 - 2 = 3; the message shows the texts found if it
        // fails.
        assertTrue(texts(offer).toString(), activity.getString(R.string.crystals_missing, 3) in texts(offer))
    }
}
