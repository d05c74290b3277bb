package com.valdarix.fling.feature.text_books

import android.content.res.ColorStateList
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdarix.fling.R
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.usecase.BookSeriesUi
import com.valdarix.fling.event.TextEpisodeFinishedEvent
import com.valdarix.fling.event.TextEpisodeForChatFinishedEvent
import com.valdarix.fling.ui.book.helper.TextEpisodeListParent
import com.valdarix.fling.ui.free.FreeBalanceWithAdsForTextFragment
import com.valdarix.fling.utils.Clone
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.widget.GradientTextView
import com.google.android.material.button.MaterialButton
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus

@AndroidEntryPoint
class TextBookFragment :
    Hilt_TextBookFragment(),
    OnSectionClickListener,
    OnBuyChapterClickListener,
    OnGoToChapterClickListener,
    OnImageClickListener,
    OnGoToBookClickListener,
    OnTextBookEpisodeClickListener,
    TextEpisodeListParent,
    OnGoToEndTimeClickListener {

    lateinit var episodesAdapter: TextEpisodesAdapter
    private var adapter: TextSectionsAdapter? = null

    /**
     * Null while no view exists, so each ?.apply block does nothing then.
     */
    private var binging: FragmentTextBookBinding? = null

    private fun hideFontSeekBar() {
        binging?.apply {
            if (fontSizePicker.isVisible) {
                viewModel.bookModel.value?.let { book ->
                    val episodeNumber = viewModel.currentChapter.value ?: 0
                    // The logged size comes from the current seekbar progress. It is logged only
                    // if the picker is open and a book is loaded, but the picker is hidden either
                    // way.
                    val vsizeFont = calculateFontSize(fontSeekbar.progress, 10f, 25f)
                    analytics.log {
                        fontSizeChanged(book, episodeNumber, vsizeFont)
                    }
                }
                fontSizePicker.isVisible = false
            }
        }
    }

    private fun setUpSeekbar() {
        binging?.apply {
            fontSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Only user drags save and re-layout. A programmatic setProgress leaves size,
                    // storage and scroll position alone.
                    if (fromUser) {
                        changeFontProgress(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
    }

    private fun changeFontProgress(progress: Int) {
        binging?.apply {
            val changeTextSize = calculateFontSize(progress, 10f, 25f)
            val pv = textRecycler.layoutManager as GridLayoutManager
            // The first visible position is read before the layout manager is replaced, because
            // the new manager starts at the top. It is restored after the rebind.
            val vsizePostision = pv.findFirstVisibleItemPosition()

            adapter?.changeTextSize(changeTextSize)
            viewModel.saveNewFontSize(progress)
            // The spacer size comes from the same progress mapped into the 2..10 range instead of
            // 10..25.
            changeFontSize(changeTextSize, calculateFontSize(progress, 2f, 10f))

            // Dropping the adapter and layout manager and attaching them again makes every row
            // bind anew at the new size. Otherwise views already laid out or recycled would keep
            // the old size.
            textRecycler.adapter = null
            textRecycler.layoutManager = null
            textRecycler.adapter = adapter
            textRecycler.layoutManager = GridLayoutManager(requireContext(), 1)

            adapter?.notifyDataSetChanged()

            // A GridLayoutManager is a LinearLayoutManager, so this cast holds for the manager set
            // just above.
            val tm = textRecycler.layoutManager as LinearLayoutManager
            tm.scrollToPositionWithOffset(vsizePostision, 0)
        }
    }

    internal val currentFontSize: Float
        get() = appLocalStorage.getFontSize().let {
            var size = 17f
            // A stored progress of exactly 50 keeps the 17sp default and skips calculateFontSize.
            if (it != 50) {
                size = calculateFontSize(it, 10f, 25f)
            }
            return@let size
        }

    private fun setUpText() {
        val textLayoutManager = GridLayoutManager(requireContext(), 1)
        val episodesLayoutManager = GridLayoutManager(requireContext(), 1)
        val isDarkTheme = viewModel.readerInverted
        val savedFont = viewModel.savedFontFromLocalStorage
        episodesAdapter =
            TextEpisodesAdapter(this,isDarkTheme, null)
        adapter = TextSectionsAdapter(
            this,
            this,
            this,
            this,
            this,
            this,
            17f,
            savedFont,
            isDarkTheme
        )
        // The 17f passed to the constructor is replaced at once by the stored size.
        adapter?.changeTextSize(currentFontSize)

        binging?.apply {
            episodesRecycler.layoutManager = episodesLayoutManager
            episodesRecycler.adapter = episodesAdapter
            textRecycler.layoutManager = textLayoutManager
            textRecycler.adapter = adapter
            textRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    changeVisibilityToolbarTabBar(dy)
                    updateLastVisibilityItem(textRecycler)

                    if (isScrolledToTheChapterEnd()) {
                        val bookId = viewModel.bookModel.value?.id
                        val imagesEpisodeNumber = viewModel.currentChapter.value ?: 0
                        // When checkChangeBookEnded is true, the book-ended bookmark and report
                        // run below, and hasMoreEpisodes is its negation.
                        val temporaryHasMoreEpisodes = viewModel.checkChangeBookEnded()
                        val hasMoreEpisodes = !temporaryHasMoreEpisodes
                        // Only episode numbers of 5 or more post the chat event.
                        val isChatEpisodeFinished = imagesEpisodeNumber >= 5
                        val alreadyCompleted =
                            viewModel.checkCompletedEpisode(imagesEpisodeNumber)
                        // If no book is loaded, nothing is reported or saved even though the end
                        // was reached.
                        bookId?.let {
                            viewModel.updateVisibleEndChapter(imagesEpisodeNumber, true)
                            reportEpisodeFinished(it, imagesEpisodeNumber, hasMoreEpisodes)
                            marketingActivationAnalytics.onTextEpisodeFinished()
                            // Progress 1f marks the chapter as read to its end.
                            viewModel.checkProgressAndSaveBookmark(imagesEpisodeNumber, 1f)
                            if (temporaryHasMoreEpisodes) {
                                viewModel.saveBookEndedBookmark()
                                viewModel.changeBookEnded(true)
                                reportBookFinished(it)
                            }
                            // onScrolled keeps firing while the end stays in view, so completion
                            // and its events run only for an episode not yet completed.
                            if (!alreadyCompleted) {
                                viewModel.checkAndCompleteFirstEpisode()
                                viewModel.saveCompleteEpisode(EpisodeId(it, imagesEpisodeNumber))
                                if (isChatEpisodeFinished) {
                                    EventBus.getDefault().post(
                                        TextEpisodeForChatFinishedEvent(
                                            it
                                        )
                                    )
                                }
                                // Only a loaded book that is not bought reports the finished episode
                                val isBought = viewModel.bookModel.value?.isBought != false
                                if (isBought.not()) {
                                    EventBus.getDefault()
                                        .post(TextEpisodeFinishedEvent(it))
                                }
                            }
                            // Reading is marked paused once the chapter end is handled.
                            viewModel.onReadingPaused()
                        }
                    }
                    changeProgress(recyclerView.layoutManager)
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Only a user drag resets the no-scroll timer and hides the bars. Flings
                    // settling and programmatic scrolls do not.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        changeVisibilityReaderScrolled()
                    }
                }
            })
        }
    }

    private fun updateLastVisibilityItem(textRecycler: RecyclerView) {
        val layoutManager = textRecycler.layoutManager
        // findLastVisibleItemPosition can return -1 when nothing is laid out. The view passed on
        // is then null.
        if(viewModel.isEnablePauseReader && layoutManager is GridLayoutManager) {
            val index = getLastVisiblePosition(layoutManager)
            val view = layoutManager.findViewByPosition(index)
            viewModel.setLastVisibleItem(index, view)
        }
    }

    private fun getLastVisiblePosition(layoutManager: GridLayoutManager): Int {
        return layoutManager.findLastVisibleItemPosition()
    }

    private fun changeVisibilityToolbarTabBar(dy: Int) {
        // A dy of 0 leaves the toolbar and tab bar as they are.
        if (dy > 0) {
            visibilityToolbarAndTabBar(false)
        } else if (dy < 0) {
            visibilityToolbarAndTabBar(true)
        }
    }

    private fun changeVisibilityReaderScrolled() {
        viewModel.resetTimeWithoutScroll()
        viewModel.changeTimerRunning(true)
        hideFontSeekBar()
        visibilityToolbarAndTabBar(false)
    }

    private fun changeColor(isDarkTheme: Boolean) {
        binging?.apply {
            updateGiftsState(giftManager.getUnreceivedBonus())
            textTabbar.changeMode(isDarkTheme)
            // The adapter's mode is switched before the final rebind so that rows bound later take
            // the new colours.
            adapter?.changeMode(isDarkTheme)
            val rootLayoutColor = requireContext().getAttrColor(
                if (isDarkTheme) R.attr.bgScreenReadingInverted else R.attr.bgScreenReading
            )
            // On dark-clone app types the snowflake drawable is picked with the theme flag
            // inverted.
            val isInvertedSnowflakesLayer = if (Clone.getAppType().isDarkClone) !isDarkTheme else isDarkTheme
            snowflakes.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(), if (isInvertedSnowflakesLayer) {
                        R.drawable.bg_snowflakes_light_theme
                    } else {
                        R.drawable.bg_snowflakes_dark_theme
                    }
                )
            )
            val mainTitleColor = requireContext().getAttrColor(
                if (isDarkTheme) R.attr.contentMainScreenReadingInverted else R.attr.contentMainScreenReading
            )
            val freeBalanceFragment = freeBalanceFragmentContainerView.getFragment<Fragment>()
            (freeBalanceFragment as? FreeBalanceWithAdsForTextFragment)?.changeColor(isDarkTheme)
            bookCrystalCounter.widgetCrystalCounterText.setTextColor(mainTitleColor)
            rootLayout.setBackgroundColor(rootLayoutColor)
            title.setTextColor(mainTitleColor)
            toolbar.setNavigationIconTint(mainTitleColor)
            toolbarBack.setBackgroundColor(rootLayoutColor)
            topBorder.setBackgroundColor(
                requireContext().getAttrColor(
                    if (isDarkTheme) R.attr.bordersMainSeparateReadingInverted else R.attr.bordersMainSeparateReading
                )
            )
            // Only children currently attached are recoloured here. The rest take the colours when
            // rebound after notifyDataSetChanged.
            for (view in textRecycler.children) {
                if (view is AppCompatTextView) {
                    val tag = view.tag
                    if (tag is TextSection) {
                        if (tag.isChapterString) {
                            changeColorOnTextView(view, isDarkTheme, isChapter = true)
                        } else {
                            changeColorOnTextView(view, isDarkTheme, false)
                        }
                    }
                }
                if (view is GradientTextView) {
                    changeColorOnTextView(view, isDarkTheme, false)
                }
                if (view is LinearLayout && view.tag is BookSeriesUi) {
                    changeColorOnBlockNextBookSeries(view, isDarkTheme)
                }
                if (view is ConstraintLayout && view.id == R.id.layout_no_mins_left) {
                    updateTextColorBlockEndTime(view, isDarkTheme)
                }
            }
            adapter?.notifyDataSetChanged()
        }
    }

    private fun updateTextColorBlockEndTime(
        view: ConstraintLayout,
        isDarkTheme: Boolean
    ) {
        val textColorAttr =
            if (isDarkTheme) R.attr.contentMainScreenReadingInverted else R.attr.contentMainScreenReading
        val primaryButtonTextColorAttr =
            if (isDarkTheme) R.attr.contentButtonTagsReadingPrimaryButtonInverted else R.attr.contentButtonTagsReadingPrimaryButton
        val primaryButtonBackgroundColorAttr =
            if (isDarkTheme) R.attr.bgButtonTagReadingPrimaryButtonInverted else R.attr.bgButtonTagReadingPrimaryButton

        val textAdButtonBackgroundColor = requireContext().getAttrColor(R.attr.bgButtonTagAdButton)
        val textAdButtonTextColor = requireContext().getAttrColor(R.attr.contentButtonTagsAd)

        val textColor = requireContext().getAttrColor(textColorAttr)
        val primaryButtonBackgroundColor = requireContext().getAttrColor(primaryButtonBackgroundColorAttr)
        val primaryButtonTextColor = requireContext().getAttrColor(primaryButtonTextColorAttr)

        // Buttons are TextViews too, so they first get the plain text colour, which the button
        // branches below then override.
        view.children.forEach {
            if (it is TextView) {
                it.setTextColor(textColor)
            }
            // This cast requires the view with this id to be a MaterialButton.
            if (it.id == R.id.btn_get_more_mins) {
                (it as MaterialButton).setTextColor(primaryButtonTextColor)
                it.setBackgroundTintList(ColorStateList.valueOf(primaryButtonBackgroundColor))
            }
            if (it.id == R.id.btn_go_ad_free) {
                (it as MaterialButton).setTextColor(textAdButtonTextColor)
                it.setBackgroundTintList(ColorStateList.valueOf(textAdButtonBackgroundColor))
            }
        }
    }

    fun isScrolledToTheChapterEnd(): Boolean {
        val rv = binging?.textRecycler
        val layoutManager = (rv?.layoutManager as GridLayoutManager?)

        // The end is checked only when the list cannot scroll further down, or while the current
        // chapter's end has not yet been seen. Otherwise this returns false.
        return if (rv?.canScrollVertically(1) == false
            || !viewModel.checkEndCurrentChapterWasVisible()
        ) {
            // Without a manager both values fall back to -1, and the null view check below then
            // returns false.
            val lastItem: Int = layoutManager?.findLastVisibleItemPosition() ?: -1
            val totalCount: Int = layoutManager?.itemCount?.minus(1) ?: -1
            val lastVisibleView = layoutManager?.findViewByPosition(lastItem)
            if (layoutManager == null || lastVisibleView == null) {
                false
            } else {
                val itemViewType = layoutManager.getItemViewType(lastVisibleView)
                // End blocks always count; a plain text item only when it is the very last one
                when (itemViewType) {
                    4, 8, 9 -> {
                        true
                    }

                    else -> {
                        // For the last index, itemCount 12 gives totalCount 11, so lastItem must
                        // be 11.
                        lastItem == totalCount && itemViewType == 0
                    }
                }
            }
        } else {
            false
        }
    }

    private fun changeColorOnBlockNextBookSeries(
        view: LinearLayout,
        isDarkTheme: Boolean
    ) {
        for (views in view.children) {
            if (views is AppCompatTextView) {
                if (views.id == R.id.book_number) {
                    changeColorOnTextView(views, isDarkTheme, isChapter = true)
                }
                if (views.id == R.id.book_name) {
                    changeColorOnTextView(views, isDarkTheme, false)
                }
            }
        }

    }

    private fun changeColorOnTextView(
        view: AppCompatTextView,
        isDarkTheme: Boolean,
        isChapter: Boolean
    ) {
        val mainTitleColor = requireContext().getAttrColor(
            if (isDarkTheme) R.attr.contentMainScreenReadingInverted else R.attr.contentMainScreenReading
        )
        view.setTextColor(mainTitleColor)
    }

    private fun changeFontSize(textSize: Float, emptyFontSize: Float) {
        binging?.apply {
            for (i in 0 until textRecycler.childCount) {
                val view = textRecycler.getChildAt(i)
                if (view is AppCompatTextView) {
                    // Empty text views act as spacers and take the separate spacer size, whatever
                    // their tag.
                    if (view.text.isEmpty()) {
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, emptyFontSize)
                    } else {
                        if (view.tag is TextSection) {
                            if ((view.tag as TextSection).isChapterString) {
                                // Chapter labels are 2sp smaller and titles 2sp larger than body
                                // text. At 18sp that gives 16sp and 20sp.
                                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 2f)
                            } else if ((view.tag as TextSection).isTitle) {
                                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 2f)
                            } else {
                                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                            }
                        }
                    }
                }
                if (view is GradientTextView) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                }
            }
        }
    }
}
