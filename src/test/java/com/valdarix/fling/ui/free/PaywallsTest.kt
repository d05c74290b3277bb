/*
 * Robolectric tests for the paywall dialogs and sheets, each shown under the tag "paywall" over a
 * MainActivity started past the splash. A test opens one with open(), taps with tap() or
 * performClick, and calls idle() to move the main looper by whole seconds. It then reads visible
 * texts, view bindings or the fragment manager. Tests marked LazyApplication write billing.json or
 * remote_config.json into a new temp folder and set fling.data before the app starts, so the app
 * reads those files. unpaid() closes the activity after each test and clears that property and
 * StoreBilling's paid flag.
 */
package com.valdarix.fling.ui.free

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.FlingApp
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.closeStarted
import com.valdarix.fling.startAndCloseSplash
import com.valdarix.fling.startMainActivity
import com.valdarix.fling.Screens
import com.valdarix.fling.databinding.DialogCombinedPaywallDiscountBinding
import com.valdarix.fling.databinding.DialogRemoveAdsBuyBookBinding
import com.valdarix.fling.domain.manager.OnRewardListener
import com.valdarix.fling.stub.billing.StoreBilling
import com.valdarix.fling.ui.free.combinedPaywalls.CombinedPaywallWithDiscount
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class PaywallsTest {
    @After
    fun unpaid() {
        closeStarted()
        StoreBilling.paidForTests = false
        System.clearProperty("fling.data")
    }

    /**
     * Moves the main looper's clock on by whole seconds and runs whatever falls due, so countdowns
     * advance without real waiting.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each call builds a fresh activity unless the caller passes its own controller, as the
     * restore test does so it can save that activity's state later.
     */
    private fun open(
        dialog: DialogFragment,
        controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java),
    ): MainActivity =
        startAndCloseSplash(controller).also {
            // The restore test looks the dialog up by this "paywall" tag after the activity is
            // recreated.
            dialog.show(it.supportFragmentManager, "paywall")
            idle()
        }

    /**
     * Reads texts from the dialog window's whole decor view. requireDialog throws if the fragment
     * has no dialog.
     */
    private fun texts(dialog: DialogFragment) = Screens.visibleTexts(dialog.requireDialog().window!!.decorView)

    private fun DialogFragment.tap(id: Int) {
        // Looks only inside the fragment's own view, and the !! fails the test if the id is not
        // there.
        requireView().findViewById<View>(id)!!.performClick()
        idle()
    }

    @Test @LazyApplication(LazyApplication.LazyLoad.ON) // the app starts on the data folder set below
    fun removeAdsDialogShowsTheOffersOfTheUsersSettingsFile() {
        val data = Files.createTempDirectory("fling").toFile()
        // Copies the shipped prices with $4.99 replaced by $2.49. Seeing $2.49 shows that the
        // dialog read the user's file rather than the asset.
        File(data, "billing.json").writeText(File("src/main/assets/billing.json").readText().replace("\$4.99", "\$2.49"))
        System.setProperty("fling.data", data.path)
        val dialog = RemoveAdsDialog.newInstance(forTime = false, offerType = "offline")
        open(dialog)
        val texts = texts(dialog)
        assertTrue(texts.toString(), "Unlimited offline reading" in texts)
        assertTrue(texts.toString(), "3 days free, then \$2.49 / week" in texts)
        // The legal line must both start with the trial terms and contain "Terms of Use".
        assertTrue(texts.toString(), texts.any { it.startsWith("Free for 3 days, then \$2.49 per week") && it.contains("Terms of Use") })
    }

    @Test
    fun buyingEndsUnpaidAndOnlyAPaidStoreConfirms() {
        val sheet = RemoveAdsBottomSheet.newInstance(false, "settings")
        val activity = open(sheet)
        // With paidForTests false the purchase ends unpaid: the sheet stays open and no "No Ads"
        // fragment appears.
        sheet.tap(R.id.buy_premium_button)
        assertTrue(sheet.isAdded)
        assertNull(activity.supportFragmentManager.findFragmentByTag("No Ads"))

        StoreBilling.paidForTests = true
        // Only with the flag set does the same tap close the sheet and show "No Ads".
        sheet.tap(R.id.buy_premium_button)
        assertFalse(sheet.isAdded)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("No Ads"))
    }

    @Test
    fun closeIsBlockedWhileTheCountdownRunsThenHandsBackToEarnTime() {
        var rewarded = false
        val dialog = RemoveAdsDialog.newInstance(forTime = true, offerType = "earn_time", enableTimer = true)
        dialog.onRewardListener = object : OnRewardListener {
            override fun onClick() {
                rewarded = true
            }
        }
        open(dialog)
        // While the countdown runs, the close tap is ignored.
        dialog.tap(R.id.close_button)
        assertTrue(dialog.isAdded)
        // CLOSE_SECONDS more seconds, after the ones already idled by open() and the first tap,
        // let the countdown end.
        idle(CloseCountdownViewModel.CLOSE_SECONDS.toLong())
        dialog.tap(R.id.close_button)
        // The second close dismisses the dialog and calls the reward listener, which hands back to
        // earning time.
        assertFalse(dialog.isAdded)
        assertTrue(rewarded)
    }

    @Test
    fun buyBookPaywallHighlightsThePickedOption() {
        val dialog = RemoveAdsBuyBookDialog.newInstance(forTime = false, offerType = "no_ads", wasDiscountEnabled = false)
        open(dialog)
        val b = DialogRemoveAdsBuyBookBinding.bind(dialog.requireView())
        assertTrue(texts(dialog).toString(), "Buy Moonlit Vows" in texts(dialog))
        // A stroke width of 0 means a card is not outlined. Tapping the subscription card outlines
        // it and leaves the buy-book card at 0.
        assertEquals(0, b.layoutBuyBook.layoutItemSubs.cardRoot.strokeWidth)
        b.layoutBuyBook.layoutItemSubs.root.performClick()
        idle()
        assertTrue(b.layoutBuyBook.layoutItemSubs.cardRoot.strokeWidth > 0)
        assertEquals(0, b.layoutBuyBook.layoutItemBuyBook.cardRoot.strokeWidth)
    }

    @Test
    fun combinedPaywallCountsDownAndItsTrialToggleSwitchesTheOffer() {
        val dialog = CombinedPaywallWithDiscount.newInstance("settings")
        val activity = open(dialog)
        val b = DialogCombinedPaywallDiscountBinding.bind(dialog.requireView())
        assertEquals("50% off premium", b.titleDefaultGroup.text.toString())
        val time = b.timerLimitedOffer.text.toString()
        idle(2)
        // Two seconds later the limited-offer timer text must have changed.
        assertNotEquals(time, b.timerLimitedOffer.text.toString())
        // Without the trial, the terms start with the price.
        assertTrue(b.subTerms.text.startsWith("\$4.99, renews"))

        b.subscriptionTrialSwitch.isChecked = true
        idle()
        assertTrue(b.subTerms.text.startsWith("3 days free"))
        // With the trial on, the claim button has no tint list.
        assertNull(b.btnClaimPrize.backgroundTintList)

        dialog.tap(R.id.dialog_close_button)
        // Close does not dismiss the paywall. It shows a second dialog, "offer for ads", whose No
        // thanks button then closes the paywall.
        assertTrue(dialog.isAdded)
        (activity.supportFragmentManager.findFragmentByTag("offer for ads") as DialogFragment).tap(R.id.btn_no_thanks)
        assertFalse(dialog.isAdded)
    }

    /**
     * The trial turned on in the combined paywall, then the app closed by the system and restored: the paywall starts
     * again without the trial, and its restored switch is turned off to say so.
     */
    private fun restoredCombinedPaywallsSwitchFollowsItsTerms() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = open(CombinedPaywallWithDiscount.newInstance("settings"), controller)
        fun paywall(shown: MainActivity) = DialogCombinedPaywallDiscountBinding
            .bind((shown.supportFragmentManager.findFragmentByTag("paywall") as DialogFragment).requireView())
        paywall(activity).subscriptionTrialSwitch.isChecked = true
        idle()
        assertTrue(paywall(activity).subTerms.text.startsWith("3 days free"))
        val saved = Bundle()
        // Pausing, stopping and saving state into a Bundle mirrors what the system does before it
        // kills the app.
        controller.pause().stop().saveInstanceState(saved)
        // startMainActivity gets that Bundle, so the fragment manager recreates the paywall under
        // its old tag.
        val restored = paywall(startMainActivity(saved = saved))
        idle()
        // The restored terms are the no-trial ones, even though the switch was on when the state
        // was saved.
        assertTrue(restored.subTerms.text.endsWith("renews automatically. Cancel anytime."))
        assertFalse(restored.subscriptionTrialSwitch.isChecked)
    }

    @Test
    fun combinedPaywallsOnePlanRestoredWithoutItsTrialShowsItsSwitchOff() = restoredCombinedPaywallsSwitchFollowsItsTerms()

    @Test @LazyApplication(LazyApplication.LazyLoad.ON) // the app starts on the data folder set below
    fun combinedPaywallsTwoPlansRestoredWithoutTheirTrialShowTheirSwitchOff() {
        val data = Files.createTempDirectory("fling").toFile()
        // Setting free_sub_group to WeeklyYearlySubV1 in the user's remote_config.json gives the
        // two-plan case this test's name describes.
        File(data, "remote_config.json").writeText("""{"free_sub_group": "WeeklyYearlySubV1"}""")
        System.setProperty("fling.data", data.path)
        restoredCombinedPaywallsSwitchFollowsItsTerms()
    }
}
