/*
 * Shows a one-button confirmation whose message depends on two arguments written by newInstance: a
 * bought-book text naming the book, or the premium text. Tapping OK dismisses it.
 */
package com.valdarix.fling.ui.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.R
import com.valdarix.fling.databinding.DialogPremiumReceivedBinding

/** The confirmation after a purchase: premium is active, or the bought book is unlocked. */
class PremiumReceivedDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DialogPremiumReceivedBinding.inflate(inflater, container, false)
        // Throws if the dialog was created without arguments, so build it through newInstance.
        val args = requireArguments()
        b.message.text = if (args.getBoolean(KEY_IS_BUY_BOOK)) {
            // A missing name is put into the text as an empty string.
            getString(R.string.premium_received_book, args.getString(KEY_BOOK_NAME).orEmpty())
        } else {
            getString(R.string.premium_received_text)
        }
        // Allowing state loss lets OK close the dialog even after the host has saved its state.
        b.btnOk.setOnClickListener { dismissAllowingStateLoss() }
        return b.root
    }

    companion object {
        private const val KEY_IS_BUY_BOOK = "isBuyBook"
        private const val KEY_BOOK_NAME = "bookName"

        /**
         * Both keys are always written; the defaults give the premium message.
         */
        fun newInstance(isBuyBook: Boolean = false, bookName: String? = null) = PremiumReceivedDialog().apply {
            arguments = bundleOf(KEY_IS_BUY_BOOK to isBuyBook, KEY_BOOK_NAME to bookName)
        }
    }
}
