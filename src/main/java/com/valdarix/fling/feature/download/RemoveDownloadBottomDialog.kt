/*
 * Builds the confirmation alert from its arguments. Only the positive button posts the removal
 * request back to the parent fragment manager; cancelling posts nothing.
 */
package com.valdarix.fling.feature.download

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.R

/**
 * Asks to confirm removing the downloads of one chapter, one book or all books (removeAll without a book); a
 * confirmation answers the parent with the result "ConfirmRemoveRequestKey".
 */
class RemoveDownloadBottomDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val message = when {
            // numberChapter is zero-based, so the message shows it plus one: index 2 reads as
            // chapter 3.
            !args.getBoolean("removeAll") -> getString(R.string.remove_download_chapter_question, args.getInt("numberChapter") + 1)
            // With removeAll set, a null book id means every book.
            args.getString("bookId") == null -> getString(R.string.remove_download_all_question)
            else -> getString(R.string.remove_download_book_question)
        }
        // The result repeats the arguments under the keys its listener reads, so the listener
        // needs no other state.
        return AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(R.string.remove_download_confirm) { _, _ ->
                parentFragmentManager.setFragmentResult(
                    "ConfirmRemoveRequestKey",
                    bundleOf(
                        "RemoveTypeALlBookKey" to args.getBoolean("removeAll"),
                        "RemoveBookIdKey" to args.getString("bookId"),
                        "RemoveEpisodeIndexKey" to args.getInt("numberChapter"),
                    )
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        fun newInstance(source: String, removeAll: Boolean, bookId: String?, numberChapter: Int? = null) =
            RemoveDownloadBottomDialog().apply {
                // A null chapter number is stored as 0, so the chapter message then names chapter
                // 1.
                arguments = bundleOf("source" to source, "removeAll" to removeAll, "bookId" to bookId, "numberChapter" to (numberChapter ?: 0))
            }
    }
}
