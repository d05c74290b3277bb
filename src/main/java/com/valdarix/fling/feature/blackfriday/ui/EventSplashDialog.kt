/*
 * Shows a full-screen holiday splash whose art and title depend on the mode in its arguments, then
 * hands over to the purple paywall. newInstance writes source, mode ordinal and book id into the
 * arguments, and onCreateView reads them back. The see-offer button opens the paywall in the
 * Flexible mode with the same source and book id, using the event mode's name as the offer type.
 */
package com.valdarix.fling.feature.blackfriday.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.R
import com.valdarix.fling.databinding.DialogEventSplashBinding
import com.valdarix.fling.feature.blackfriday.usecase.EventOfferMode
import com.valdarix.fling.feature.purplePaywall.usecase.PurplePaywallOfferMode
import com.valdarix.fling.utils.showSingle

/** The holiday event's splash: announces the deal and leads to the paywall with the book offer. */
class EventSplashDialog : DialogFragment() {

    override fun getTheme(): Int = R.style.FullScreenDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // The mode is stored as its ordinal, so reordering EventOfferMode changes what saved
        // arguments mean.
        val mode = EventOfferMode.entries[args.getInt("mode")]
        // Any mode other than ChristmasWithBook gets the Black Friday art and title.
        val christmas = mode == EventOfferMode.ChristmasWithBook
        return DialogEventSplashBinding.inflate(inflater, container, false).apply {
            eventArt.setImageResource(if (christmas) R.drawable.offers_christmas_art else R.drawable.offers_black_friday_art)
            eventTitle.setText(if (christmas) R.string.event_splash_christmas else R.string.event_splash_black_friday)
            btnClose.setOnClickListener { dismissAllowingStateLoss() }
            btnSeeOffer.setOnClickListener {
                // The paywall goes on the parent's fragment manager under the tag "PurpleWoman",
                // so it outlives this splash when the splash is dismissed right after.
                PurplePaywallDialog.newInstance(
                    args.getString("source").orEmpty(),
                    PurplePaywallOfferMode.Flexible,
                    args.getString("bookId"),
                    enableTimer = true,
                    offerType = mode.name,
                ).showSingle(parentFragmentManager, "PurpleWoman")
                // Dismissing with state loss allowed keeps a click that arrives after the state is
                // saved from throwing.
                dismissAllowingStateLoss()
            }
        }.root
    }

    companion object {
        fun newInstance(source: String, mode: EventOfferMode, bookId: String?) = EventSplashDialog().apply {
            // bookId may be null, in which case the paywall gets no book id.
            arguments = bundleOf("source" to source, "mode" to mode.ordinal, "bookId" to bookId)
        }
    }
}
