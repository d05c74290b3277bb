package com.valdarix.fling.feature.download

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.R

/**
 * Asks to confirm removing the downloads of one chapter, one book or all books; a confirmation answers the
 * parent with the result "ConfirmRemoveRequestKey".
 */
class RemoveDownloadBottomDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.remove_download_question)
            .setPositiveButton(R.string.reader_remove) { _, _ ->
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
                arguments = bundleOf("source" to source, "removeAll" to removeAll, "bookId" to bookId, "numberChapter" to (numberChapter ?: 0))
            }
    }
}
