// Stand-in for androidx.databinding:viewbinding (not served by the registry here): the interface that the
// generated *Binding classes implement.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
