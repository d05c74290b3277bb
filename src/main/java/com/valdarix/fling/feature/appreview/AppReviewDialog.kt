/*
 * A dialog that logs the user's answer along with the trigger, book and episode from its
 * arguments, opens the store's in-app review on yes, and then dismisses itself. Whatever comes
 * next waits for the dismiss listener, which runs on every dismissal, including a cancel by back
 * press or by a tap outside.
 */
package com.valdarix.fling.feature.appreview

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.DialogAppReviewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Asks whether the user enjoys the app; yes opens the store's review. Its dismiss listener hands over to what follows. */
@AndroidEntryPoint(DialogFragment::class)
class AppReviewDialog : Hilt_AppReviewDialog() {

    @Inject
    lateinit var appReviewManager: AppReviewManager

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    /**
     * Kept only in this instance, not in the arguments, so a re-created dialog starts with it
     * null.
     */
    private var onDismissListener: (() -> Unit)? = null

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DialogAppReviewBinding.inflate(inflater, container, false)
        b.btnRate.setOnClickListener { answer(true) }
        b.btnLater.setOnClickListener { answer(false) }
        return b.root
    }

    /**
     * Both buttons come here: the answer is logged first, the review is launched on yes, and the
     * dialog closes either way.
     */
    private fun answer(rate: Boolean) {
        val args = requireArguments()
        analytics.log(
            AnalyticsEvent(
                "App_Review_Answered", mapOf(
                    "trigger" to args.getString("trigger"), "book_id" to args.getString("bookId"),
                    "episode" to args.getInt("episodeIndex"), "rate" to rate,
                )
            )
        )
        // launchStoreReview requests the review flow and launches it only after that request
        // succeeds, using the activity, so the review can appear after this dialog is gone.
        if (rate) appReviewManager.launchStoreReview(requireActivity())
        dismissAllowingStateLoss()
    }

    /**
     * Runs after the base dismissal, once for each dismiss, whether it came from a button or from
     * cancelling.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    companion object {
        /**
         * The episode index is stored as an Int and read back with getInt, which gives 0 if the
         * key is missing.
         */
        fun newInstance(params: RatingAppDialogModel, bookId: String, episodeIndex: Int) = AppReviewDialog().apply {
            arguments = bundleOf("trigger" to params.trigger, "bookId" to bookId, "episodeIndex" to episodeIndex)
        }
    }
}
