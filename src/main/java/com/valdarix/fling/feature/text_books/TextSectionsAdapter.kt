/*
 * Binds one mixed list of reader rows to a RecyclerView: text blocks, the chapter's image gallery,
 * the chapter end with an ad slot, the out-of-time block and the next-book card. getItemViewType
 * maps each item's class to a number, onCreateViewHolder inflates a layout for that number, and
 * onBindViewHolder fills the row and wires its buttons to the constructor's listeners. Text size,
 * font, theme, the picked image and the ad manager are state read at bind time; the setters that
 * call notifyDataSetChanged rebind every row.
 */
package com.valdarix.fling.feature.text_books

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.valdarix.fling.R
import com.valdarix.fling.ads.nativead.ReaderNativeAdManager
import com.valdarix.fling.domain.usecase.BookSeriesUi
import com.valdarix.fling.feature.text_books.data.TextReaderFonts
import com.valdarix.fling.ui.data.JourneyImageUi
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFontTypeface
import com.valdarix.fling.utils.loadImage

/** The end of a chapter: previous/next buttons. */
data class ChapterEndItem(val chapter: Int, val hasPrev: Boolean, val hasNext: Boolean)

/** Shown instead of the chapter end when the free time is spent on an unbought book. */
data object NoMinutesLeftItem

/** The journey images of the chapter, at its start. */
data class ChapterImagesItem(val images: List<JourneyImageUi>)

/** The next book of the series, at the end of the book's last chapter. */
data class NextBookItem(val book: BookSeriesUi)

/**
 * The reader's text: the chapter's images (1), one row per [TextSection] (view type 0), then the end-of-chapter
 * blocks: the chapter end (4), "no minutes left" (8) and the next book of the series (9).
 */
class TextSectionsAdapter(
    private val sectionListener: OnSectionClickListener,
    private val buyListener: OnBuyChapterClickListener,
    private val chapterListener: OnGoToChapterClickListener,
    private val imageListener: OnImageClickListener,
    private val bookListener: OnGoToBookClickListener,
    private val endTimeListener: OnGoToEndTimeClickListener,
    private var textSize: Float,
    private var font: TextReaderFonts,
    private var isDarkTheme: Boolean,
) : ListAdapter<Any, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Matched to the gallery's images by id only, so the same image from a rebuilt list still
     * counts as picked; null means none is picked.
     */
    private var selectedImage: JourneyImageUi? = null
    /**
     * Optional; while it is null the chapter end's ad container stays empty.
     */
    private var nativeAdManager: ReaderNativeAdManager? = null

    /**
     * Only stored; onBindViewHolder reads it as sp for text rows, so rows already on screen keep
     * their size until they are bound again.
     */
    fun changeTextSize(size: Float) {
        textSize = size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun changeTypeface(font: TextReaderFonts) {
        this.font = font
        notifyDataSetChanged()
    }

    fun changeMode(isDarkTheme: Boolean) {
        this.isDarkTheme = isDarkTheme
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedImage(image: JourneyImageUi?) {
        selectedImage = image
        // The gallery row's position is not kept, so all rows are rebound to redraw it.
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setNativeAdManager(manager: ReaderNativeAdManager?) {
        nativeAdManager = manager
        // Rebinding every row lets the chapter-end row clear its ad container and refill it from
        // the new manager, or leave it empty for null.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is ChapterImagesItem -> 1
        is ChapterEndItem -> 4
        // NoMinutesLeftItem is a data object, so this matches by equality, not by type; any item
        // not listed, TextSection included, gets 0.
        NoMinutesLeftItem -> 8
        is NextBookItem -> 9
        else -> 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (viewType) {
            1 -> R.layout.list_item_text_images
            4 -> R.layout.list_item_text_chapter_end
            8 -> R.layout.list_item_text_no_mins_left
            9 -> R.layout.list_item_text_next_book
            else -> R.layout.list_item_text_section
        }
        // The holder keeps no view references; onBindViewHolder finds each child by id on every
        // bind.
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val context = view.context
        val textColor = context.getAttrColor(
            if (isDarkTheme) R.attr.contentMainScreenReadingInverted else R.attr.contentMainScreenReading
        )
        when (val item = getItem(position)) {
            is TextSection -> (view as AppCompatTextView).apply {
                // The section is kept on the view so code holding only the row view can get its
                // TextSection back.
                tag = item
                text = item.text
                typeface = getAttrFontTypeface(context, font.fontAttr)
                // the adapter's size in sp, not the view's own textSize (px)
                val size = when {
                    // With textSize 18 a chapter string is set at 16 sp and a title at 20 sp;
                    // isChapterString wins when both flags are set.
                    item.isChapterString -> this@TextSectionsAdapter.textSize - 2f
                    item.isTitle -> this@TextSectionsAdapter.textSize + 2f
                    else -> this@TextSectionsAdapter.textSize
                }
                setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
                setTextColor(textColor)
            }

            is ChapterImagesItem -> {
                // the selected image large (the chapter's first unless one was picked), a locked one as a placeholder
                val image = item.images.firstOrNull { it.id == selectedImage?.id } ?: item.images.first()
                view.v<ImageView>(R.id.journey_image_main).apply {
                    // A locked image passes null to loadImage instead of its id.
                    loadImage(image.id.takeUnless { image.isLocked })
                    setOnClickListener { imageListener.mainImageClick(image) }
                }
                view.v<View>(R.id.journey_image_locked).isVisible = image.isLocked
                view.v<View>(R.id.btn_unlock_image).setOnClickListener { imageListener.unlockClick(image) }
                val thumbnails = view.v<LinearLayout>(R.id.journey_image_thumbnails)
                // The row view is recycled, so old thumbnails are removed before this chapter's
                // are added; with a single image no strip is built.
                thumbnails.removeAllViews()
                if (item.images.size > 1) item.images.forEach { thumbnail ->
                    thumbnails.addView(ImageView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(dpToPxInt(64), dpToPxInt(64)).apply { marginEnd = dpToPxInt(8) }
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundResource(R.drawable.placeholder_player_cover)
                        loadImage(thumbnail.id.takeUnless { thumbnail.isLocked })
                        setOnClickListener { imageListener.imageClick(thumbnail) }
                    })
                }
            }

            is ChapterEndItem -> {
                view.v<View>(R.id.btn_prev_chapter).apply {
                    // INVISIBLE rather than GONE keeps the button's space, so the other button
                    // does not shift.
                    visibility = if (item.hasPrev) View.VISIBLE else View.INVISIBLE
                    setOnClickListener { chapterListener.goToPrev() }
                }
                view.v<View>(R.id.btn_next_chapter).apply {
                    visibility = if (item.hasNext) View.VISIBLE else View.INVISIBLE
                    setOnClickListener { chapterListener.goToNext() }
                }
                val adContainer = view.v<FrameLayout>(R.id.native_ad_container)
                // A recycled row may still hold an earlier ad view, so the container is emptied
                // before the manager fills it.
                adContainer.removeAllViews()
                nativeAdManager?.showAd(adContainer)
            }

            NoMinutesLeftItem -> {
                view.v<TextView>(R.id.no_mins_left_title).setTextColor(textColor)
                view.v<View>(R.id.btn_get_more_mins).setOnClickListener { endTimeListener.onWatchAd() }
                view.v<View>(R.id.btn_go_ad_free).setOnClickListener { endTimeListener.onWatchPaywall() }
            }

            is NextBookItem -> {
                view.tag = item.book
                view.v<TextView>(R.id.book_number).apply {
                    text = context.getString(R.string.reader_book_of_series, item.book.number)
                    setTextColor(textColor)
                }
                view.v<TextView>(R.id.book_name).apply {
                    text = item.book.title
                    setTextColor(textColor)
                }
                view.v<View>(R.id.btn_next_book).setOnClickListener {
                    // Both the id and the bought flag go to the listener; the adapter itself makes
                    // no decision about access.
                    bookListener.goToNextBook(item.book.bookId, item.book.isBought)
                }
            }
        }
    }

    /**
     * Throws NullPointerException if the row's layout has no view with that id.
     */
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Any>() {
            // Text sections are the same item when ids match, even if their text changed; every
            // other row is matched by equality, so a ChapterEndItem whose hasNext changes counts
            // as a removal plus an insert.
            override fun areItemsTheSame(oldItem: Any, newItem: Any) =
                if (oldItem is TextSection && newItem is TextSection) oldItem.id == newItem.id else oldItem == newItem

            @SuppressLint("DiffUtilEquals")
            override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
        }
    }
}
