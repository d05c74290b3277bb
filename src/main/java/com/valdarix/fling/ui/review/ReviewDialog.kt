/*
 * Collects a star rating and an optional comment for a book, appends them as one record to the
 * user data store, and closes. Close and send both dismiss with state loss allowed. onDismiss then
 * calls the listener the host set.
 */
package com.valdarix.fling.ui.review

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.DialogReviewBinding
import com.valdarix.fling.repository.UserDataStore
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The review of a finished book: stars and an optional comment, kept in the data folder's `book_reviews.jsonl`.
 * Its dismiss listener hands over to the next step of leaving the book (the app review).
 */
@AndroidEntryPoint(DialogFragment::class)
class ReviewDialog : Hilt_ReviewDialog() {

    @Inject
    lateinit var store: UserDataStore

    @Inject
    lateinit var analytics: SwissKnifeAnalytics

    private var onDismissListener: (() -> Unit)? = null

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DialogReviewBinding.inflate(inflater, container, false)
        // Send follows rating changes only, so its starting state comes from the layout.
        b.ratingBar.setOnRatingBarChangeListener { _, rating, _ -> b.btnSend.isEnabled = rating > 0 }
        b.btnClose.setOnClickListener { dismissAllowingStateLoss() }
        b.btnSend.setOnClickListener {
            val bookId = requireArguments().getString("bookId")
            // Fractional stars are truncated, so 3.5 is stored as 3.
            val rating = b.ratingBar.rating.toInt()
            store.append(
                "book_reviews",
                mapOf("bookId" to bookId, "rating" to rating, "comment" to b.etReview.text.toString(), "time" to System.currentTimeMillis())
            )
            analytics.log(AnalyticsEvent("Book_Review_Sent", mapOf("book_id" to bookId, "rating" to rating)))
            dismissAllowingStateLoss()
        }
        return b.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether by close or by send.
        onDismissListener?.invoke()
    }

    companion object {
        const val KEY = "ReviewDialog"

        /**
         * A null id is stored as null and read back as null at send time.
         */
        fun newInstance(bookId: String?) = ReviewDialog().apply { arguments = bundleOf("bookId" to bookId) }
    }
}
