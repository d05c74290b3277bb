package com.valdarix.fling.feature.auto_close_dialogs

import androidx.fragment.app.FragmentManager

/** A dialog that closes by itself when the app asks open dialogs to go. */
interface CloseableDialog {
    fun onAutoClose()
}

/** Asks every [CloseableDialog] shown in this manager, or nested in its fragments, to close. */
fun FragmentManager.autoCloseDialogs() {
    fragments.forEach {
        if (it.isAdded) it.childFragmentManager.autoCloseDialogs()
        (it as? CloseableDialog)?.onAutoClose()
    }
}
