/*
 * Shows a small bottom sheet that asks whether the user liked the content and then hands off to
 * the content-feedback sheet. The caller's arguments come in through newInstance, stay in the
 * fragment's bundle, and are read back when a button is tapped, under new names. The next sheet is
 * shown before this one dismisses itself.
 */
package com.valdarix.fling.feature.feedback_content.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valdarix.fling.databinding.DialogFeedbackContentStartBinding
import com.valdarix.fling.utils.showSingle

/** Asks like or dislike, then opens the content-feedback sheet with the player's position. */
class FeedbackContentStartDialog : BottomSheetDialogFragment() {

    /**
     * Each button fixes isLike. The rest of the feedback request comes only from this fragment's
     * arguments.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DialogFeedbackContentStartBinding.inflate(inflater, container, false)
        b.btnLike.setOnClickListener { openFeedback(true) }
        b.btnDislike.setOnClickListener { openFeedback(false) }
        return b.root
    }

    /**
     * Reads the arguments only at click time, so newInstance must have been used; a bare
     * constructor makes requireArguments throw.
     */
    private fun openFeedback(isLike: Boolean) {
        val args = requireArguments()
        // Keys are renamed on the way: "position" becomes episodeNumber, "sourceFrom" becomes
        // bookType and "secondPointer" becomes audioProgressSec. A missing book id or source
        // becomes "" and a missing position becomes -1. The audio progress is null only when the
        // key was never stored, so a stored 0 still passes as 0.
        FeedbackContentBottomDialog.newInstance(
            bookId = args.getString("bookId", ""),
            isLike = isLike,
            episodeNumber = args.getInt("position", -1),
            bookType = args.getString("sourceFrom", ""),
            audioProgressSec = if (args.containsKey("secondPointer")) args.getInt("secondPointer") else null,
        ).showSingle(parentFragmentManager, "FeedbackContent")
        // The new sheet is added to parentFragmentManager, not to this fragment's child manager,
        // so dismissing this sheet does not take the new one with it.
        dismissAllowingStateLoss()
    }

    companion object {
        /**
         * A null secondPointer is left out of the bundle entirely, which is how openFeedback tells
         * "no audio position" apart from zero.
         */
        fun newInstance(bookId: String, position: Int, sourceFrom: String, secondPointer: Int?) =
            FeedbackContentStartDialog().apply {
                arguments = bundleOf("bookId" to bookId, "position" to position, "sourceFrom" to sourceFrom)
                    .apply { secondPointer?.let { putInt("secondPointer", it) } }
            }
    }
}
