package com.valdarix.fling

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.io.FileOutputStream

/** Screenshot and view-tree helpers shared by the test and the launcher (needs @GraphicsMode(NATIVE)). */
object Screens {
    /** Draws the activity window, then each extra window (e.g. a dialog) on top, into one bitmap. */
    fun capture(activity: Activity, vararg extra: Window?): Bitmap {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        val base = IntArray(2).also { decor.getLocationOnScreen(it) }
        for (w in extra) {
            val d = w?.decorView ?: continue
            val loc = IntArray(2).also { d.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate((loc[0] - base[0]).toFloat(), (loc[1] - base[1]).toFloat())
            d.draw(canvas)
            canvas.restore()
        }
        return bmp
    }

    fun writePng(bmp: Bitmap, file: File): File {
        file.absoluteFile.parentFile.mkdirs()
        FileOutputStream(file).use { check(bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        return file
    }

    /** Bounds of [v] in the coordinates of its window's decor view. */
    fun boundsInWindow(v: View): Rect {
        val loc = IntArray(2).also { v.getLocationInWindow(it) }
        return Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
    }

    /** Most frequent colour in [r]. */
    fun dominantColor(bmp: Bitmap, r: Rect): Int {
        val counts = HashMap<Int, Int>()
        for (y in r.top until r.bottom) for (x in r.left until r.right) counts.merge(bmp.getPixel(x, y), 1, Int::plus)
        return counts.maxByOrNull { it.value }!!.key
    }

    private fun dist(a: Int, b: Int) =
        maxOf(Math.abs(Color.red(a) - Color.red(b)), Math.abs(Color.green(a) - Color.green(b)), Math.abs(Color.blue(a) - Color.blue(b)))

    /** Pixels in [r] (default: all) whose colour differs by more than [tol] from the dominant colour of [r]. */
    fun nonBackgroundPixels(bmp: Bitmap, r: Rect = Rect(0, 0, bmp.width, bmp.height), tol: Int = 40): Int {
        val bg = dominantColor(bmp, r)
        var n = 0
        for (y in r.top until r.bottom) for (x in r.left until r.right) if (dist(bmp.getPixel(x, y), bg) > tol) n++
        return n
    }

    fun composeTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap { composeTexts(it) }

    /** Texts of all shown TextViews and Compose text nodes under [root], in tree order. */
    fun visibleTexts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            when {
                v is ViewRootForTest -> out += composeTexts(v.semanticsOwner.unmergedRootSemanticsNode)
                v is TextView -> if (v.text.isNotEmpty()) out += v.text.toString()
                v is ViewGroup -> for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(root)
        return out
    }
}
