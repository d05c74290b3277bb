package com.valdarix.fling.feature.auto_close_dialogs

import androidx.fragment.app.FragmentManager
import com.valdarix.fling.event.FragmentCommandEvent
import org.greenrobot.eventbus.EventBus

/** A dialog that closes itself when the app closes all open dialogs. */
interface CloseableDialog {
    fun onAutoClose()
}

/** Calls [CloseableDialog.onAutoClose] on every open dialog under [fm], nested ones first. */
fun closeAllDialogs(fm: FragmentManager) {
    fm.fragments.forEach { fragment ->
        closeAllDialogs(fragment.childFragmentManager)
        (fragment as? CloseableDialog)?.onAutoClose()
    }
}

/** Asks the host activity to close every open [CloseableDialog]. */
fun postCloseAllDialogs() {
    EventBus.getDefault().post(FragmentCommandEvent { fm -> closeAllDialogs(fm) })
}
