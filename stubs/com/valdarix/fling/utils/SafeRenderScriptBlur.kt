// Stand-in: the RenderScript blur algorithm for the blur view stand-in (stubs/eightbitlab); it blurs nothing.
package com.valdarix.fling.utils

import android.content.Context
import eightbitlab.com.blurview.BlurAlgorithm

/** The blur used behind the reader's chapter list (the blur view is a plain stand-in, see stubs/). */
class SafeRenderScriptBlur(context: Context) : BlurAlgorithm
