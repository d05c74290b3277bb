package com.valdarix.fling.feature.auto_close_dialogs

/** A dialog that closes by itself when the app asks open dialogs to go. */
interface CloseableDialog {
    fun onAutoClose()
}
