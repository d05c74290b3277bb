package com.valdarix.fling.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.annotation.IdRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnAttach
import androidx.core.view.doOnDetach
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.navigation.NavController
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.valdarix.fling.feature.cdn.ContentUriResolver
import java.util.Locale
import kotlin.math.roundToInt

/** Shows the dialog unless a fragment with this tag is already in (or being added to) [fragmentManager]. */
fun DialogFragment.showSingle(fragmentManager: FragmentManager, tag: String) {
    if (fragmentManager.isStateSaved || fragmentManager.findFragmentByTag(tag) != null) return
    show(fragmentManager, tag)
    // run the add now where allowed, so a second call in a row finds the tag
    runCatching { fragmentManager.executePendingTransactions() }
}

@JvmName("showSingleDialog")
fun showSingle(dialog: DialogFragment, fragmentManager: FragmentManager, tag: String) = dialog.showSingle(fragmentManager, tag)

private fun Context.resolveAttr(@AttrRes attr: Int): TypedValue =
    TypedValue().also { check(theme.resolveAttribute(attr, it, true)) { "theme attribute ${resources.getResourceName(attr)} not set" } }

@ColorInt
fun Context.getAttrColor(@AttrRes attr: Int): Int =
    resolveAttr(attr).let { if (it.resourceId != 0) ContextCompat.getColor(this, it.resourceId) else it.data }

@JvmName("getAttrColorOf")
@ColorInt
fun getAttrColor(context: Context, @AttrRes attr: Int): Int = context.getAttrColor(attr)

@DrawableRes
fun Context.getAttrDrawableResId(@AttrRes attr: Int): Int = resolveAttr(attr).resourceId

fun Context.getAttrDrawable(@AttrRes attr: Int): Drawable? = AppCompatResources.getDrawable(this, getAttrDrawableResId(attr))

@FontRes
fun Context.getAttrFont(@AttrRes attr: Int): Int = resolveAttr(attr).resourceId

@JvmName("getAttrFontOf")
@FontRes
fun getAttrFont(context: Context, @AttrRes attr: Int): Int = context.getAttrFont(attr)

fun Int.dpToPxInt(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()

@JvmName("dpToPxIntOf")
fun dpToPxInt(dp: Int): Int = dp.dpToPxInt()

/** A screen lower than 700 dp: the paywalls and splash drop their decorations there. */
fun Context.isSmallScreen(): Boolean = resources.configuration.screenHeightDp < 700

@JvmName("isSmallScreenOf")
fun isSmallScreen(context: Context): Boolean = context.isSmallScreen()

/** 1536 -> "1.5 KB", 12_900_000 -> "12.3 MB" (binary units). */
fun Long.bytesToFormattedSize(): String {
    if (this < 1024) return "$this B"
    var value = this / 1024.0
    var unit = 0
    while (value >= 1024 && unit < 3) { value /= 1024; unit++ }
    return String.format(Locale.US, "%.1f %s", value, listOf("KB", "MB", "GB", "TB")[unit])
}

/** Counts and ratings in short form: 4.7 -> "4.7", 950 -> "950", 12_345 -> "12.3K", 2_000_000 -> "2M". */
fun Number.formatShortForm(): String {
    val v = toDouble()
    val (n, suffix) = when {
        v >= 1_000_000 -> v / 1_000_000 to "M"
        v >= 1_000 -> v / 1_000 to "K"
        else -> v to ""
    }
    return String.format(Locale.US, "%.1f", n).removeSuffix(".0") + suffix
}

fun String.toUri(): Uri = Uri.parse(this)

fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

@JvmName("fromHtmlOf")
fun fromHtml(html: String): Spanned = html.fromHtml()

/** Navigates unless the destination can't be reached from here (a double tap, a screen already left): then only logs. */
fun NavController.navigateSafe(@IdRes resId: Int, args: Bundle? = null) {
    try {
        navigate(resId, args)
    } catch (e: IllegalArgumentException) {
        Log.w("navigateSafe", "cannot navigate to ${runCatching { context.resources.getResourceName(resId) }.getOrDefault(resId)}", e)
    }
}

/** Loads an image (a URL, or a content id served by the content server) with Glide; [configure] adds transforms. */
fun ImageView.loadImage(ref: String?, configure: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable> = { it }) {
    Glide.with(this).load(ref?.let { ContentUriResolver.uriOf(it) }).let(configure).into(this)
}

fun Player.playLooped(uri: Uri) {
    setMediaItem(MediaItem.fromUri(uri))
    repeatMode = Player.REPEAT_MODE_ONE
    prepare()
    play()
}

/** Pads the view by the system bars' insets (on top of its own padding), for edge-to-edge screens. */
fun View.applySystemBarsPaddings() {
    val start = intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.updatePadding(start[0] + bars.left, start[1] + bars.top, start[2] + bars.right, start[3] + bars.bottom)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/** Adds the status bar's height to the view's top margin. */
fun View.applyStatusBarsMargin() {
    val top = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        v.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = top + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

fun View.zeroBottomMargin() = updateLayoutParams<ViewGroup.MarginLayoutParams> { bottomMargin = 0 }

/**
 * Calls [block] with the new state each time the view's shown state (its own or an ancestor's visibility) changes,
 * until the view leaves its window (the window's tree observer would keep a destroyed screen's views).
 */
fun View.onVisibilityChanged(block: (isShown: Boolean) -> Unit) {
    var last = isShown
    val listener = ViewTreeObserver.OnGlobalLayoutListener {
        if (isShown != last) {
            last = isShown
            block(last)
        }
    }
    viewTreeObserver.addOnGlobalLayoutListener(listener)
    doOnAttach { doOnDetach { it.viewTreeObserver.removeOnGlobalLayoutListener(listener) } }
}
