/*
 * Robolectric tests of the event and holiday paywalls and of the day-X overlay, all under one
 * remote config written in class setup. That config sets the free_sub_group and a day-X discount
 * running from 10 to 60 minutes after setup. Each test instance gets its activity from
 * startAndCloseSplash and shows dialogs with showSingle on the activity's fragment manager. It
 * finds them again by tag, and shown() treats a dialog as present only while it is showing. idle()
 * advances the main looper in whole seconds, so the timed cases, a close countdown and the
 * discount's start, are reached by idling past them.
 */
package com.valdarix.fling.offers

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.valdarix.fling.FlingApp
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.closeStarted
import com.valdarix.fling.startAndCloseSplash
import com.valdarix.fling.Screens
import com.valdarix.fling.feature.blackFriday2025Paywall.ui.BlackFridayPaywallDialog
import com.valdarix.fling.feature.blackfriday.ui.EventSplashDialog
import com.valdarix.fling.feature.blackfriday.ui.PurplePaywallDialog
import com.valdarix.fling.feature.blackfriday.usecase.EventOfferMode
import com.valdarix.fling.feature.christmas2025Paywall.ui.ChristmasPaywallDialog
import com.valdarix.fling.feature.purplePaywall.usecase.PurplePaywallOfferMode
import com.valdarix.fling.utils.showSingle
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The event offers, on remote settings of the user's: group WeeklyBlackFriday2025, a day-X discount starting in 10 minutes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class)
class OffersTest {
    @After
    fun close() = closeStarted()

    /**
     * Created per test instance, before the test body runs, so the app starts with the config
     * already set in class setup.
     */
    private val activity = startAndCloseSplash()
    private val fm: FragmentManager = activity.supportFragmentManager

    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun show(dialog: DialogFragment, tag: String): DialogFragment = dialog.also { it.showSingle(fm, tag); idle() }

    /**
     * Null when the tag has no fragment, the fragment has no dialog, or its dialog is no longer
     * showing.
     */
    private fun shown(tag: String) = (fm.findFragmentByTag(tag) as DialogFragment?)?.dialog?.takeIf { it.isShowing }

    private fun texts(tag: String) = Screens.visibleTexts(shown(tag)!!.window!!.decorView)

    private fun tap(tag: String, id: Int) {
        shown(tag)!!.findViewById<View>(id)!!.performClick()
        idle()
    }

    @Test
    fun purplePaywallOffersTwoPlansTheTrialToggleAndOnCloseTheLastChanceTrial() {
        show(PurplePaywallDialog.newInstance("home", PurplePaywallOfferMode.DoubleWithTrialToggle), "PurpleWoman")
        assertTrue(texts("PurpleWoman").containsAll(listOf("$9.99", "$59.99", "$519.48", "Save 88%", "Indulge now")))
        tap("PurpleWoman", R.id.subscription_trial_switch)
        assertTrue("Start free trial" in texts("PurpleWoman"))
        tap("PurpleWoman", R.id.btn_close)
        // Closing opens the last-chance trial paywall, "offer for ads", while the purple one also
        // stays shown.
        assertTrue(shown("offer for ads") != null && shown("PurpleWoman") != null)
    }

    @Test
    fun eventSplashLeadsToThePaywallWithTheBookOffer() {
        show(EventSplashDialog.newInstance("no_time_left", EventOfferMode.BlackFridayWithBook, "b1"), "BlackFriday")
        tap("BlackFriday", R.id.btn_see_offer)
        // "See offer" closes the splash and opens the purple paywall with the book's title and
        // price.
        assertNull(shown("BlackFriday"))
        assertTrue(texts("PurpleWoman").containsAll(listOf("Moonlit Vows", "$4.99", "Buy this book")))
    }

    @Test
    fun buyingEndsUnpaidAndTheCloseCountdownBlocksClosing() {
        show(PurplePaywallDialog.newInstance("home", PurplePaywallOfferMode.Single, enableTimer = true), "PurpleWoman")
        tap("PurpleWoman", R.id.btn_go_ad_free)
        // No "No Ads" fragment appears after the buy tap, so the purchase ends unpaid.
        assertNull(fm.findFragmentByTag("No Ads"))
        tap("PurpleWoman", R.id.btn_close)
        // With the timer on, the first close is refused; after 5 s of looper time, close works.
        assertTrue(shown("PurpleWoman") != null)
        idle(5)
        tap("PurpleWoman", R.id.btn_close)
        assertNull(shown("PurpleWoman"))
    }

    @Test
    fun holidayPaywallsShowTheStruckOldPriceAndTheStartingDiscountClosesTheGroupsOne() {
        show(BlackFridayPaywallDialog.newInstance("home"), "BF")
        show(ChristmasPaywallDialog.newInstance("home"), "XM")
        for (tag in listOf("BF", "XM")) assertTrue(texts(tag).containsAll(listOf("$519.48", " $59.99 / year")))
        tap("XM", R.id.btn_go_ad_free)
        assertNull(fm.findFragmentByTag("No Ads"))
        // Eleven minutes pass the discount's start at 10 minutes after setup, which closes the
        // group's BF paywall and leaves the Christmas one shown.
        idle(11 * 60)
        assertNull(shown("BF"))
        assertTrue(shown("XM") != null)
    }

    @Test
    fun theDayXOverlayShowsTheTimeLeftDragsAndOpensItsDialog() {
        val overlay = activity.binding.furryOverlay.getChildAt(0)
        assertEquals(View.GONE, overlay.visibility)
        // Hidden until the discount starts, then shown with a countdown that begins "Sale\n00:".
        idle(11 * 60)
        assertTrue(overlay.isShown)
        assertTrue(Screens.visibleTexts(overlay).single().startsWith("Sale\n00:"))
        val x = overlay.x
        val t = SystemClock.uptimeMillis()
        // DOWN at x 100, then MOVE and UP at x 20: an 80 px drag to the left, which must move the
        // overlay.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 80f).forEach { (action, dx) ->
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f - dx, 100f, 0))
        }
        assertNotEquals(x, overlay.x)
        overlay.performClick()
        idle()
        assertTrue(texts("Day X discount").contains(" $4.99 / week"))
        assertFalse(activity.isFinishing)
    }

    companion object {
        private lateinit var data: File

        @BeforeClass
        @JvmStatic
        fun settings() {
            data = Files.createTempDirectory("offers").toFile()
            val now = System.currentTimeMillis()
            File(data, "remote_config.json").writeText(
                """{"free_sub_group": "WeeklyBlackFriday2025", "xday_discount_start": ${now + 600_000}, "xday_discount_end": ${now + 3_600_000}}"""
            )
            System.setProperty("fling.data", data.path)
        }

        @AfterClass
        @JvmStatic
        fun clear() {
            System.clearProperty("fling.data")
            data.deleteRecursively()
        }
    }
}
