// Stand-in: the blur transformation library is not served; the drawable is shown without blur.
package com.valdarix.fling.utils

import android.widget.ImageView
import androidx.annotation.DrawableRes

/** Shows [drawableId], blurred by [blurRadius] at [blurSize] in the real library; here unblurred. */
@Suppress("UNUSED_PARAMETER")
fun ImageView.loadImageBlur(@DrawableRes drawableId: Int, blurSize: Int = 25, blurRadius: Int = 3) {
    setImageResource(drawableId)
}
