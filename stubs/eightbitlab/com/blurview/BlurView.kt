// Stand-in for the blur view library (eightbitlab BlurView 2.x API), which the registry does not serve.
// It blurs nothing: the view shows its own background, as a plain translucent panel.
package eightbitlab.com.blurview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

/** What blurs the content behind the view. */
interface BlurAlgorithm

class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var blurRadius = 0f
        private set

    fun setupWith(rootView: ViewGroup, algorithm: BlurAlgorithm): BlurView = this

    fun setBlurRadius(radius: Float): BlurView = apply { blurRadius = radius }
}
