package com.valdarix.fling.feature.text_books

import android.graphics.Rect
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.manager.SimpleState
import com.valdarix.fling.ui.book.helper.FreeFmBookDownloadHelper
import com.valdarix.fling.ui.book.helper.TextEpisodeListParent
import com.valdarix.fling.ui.data.JourneyImageUi
import com.google.android.material.sidesheet.SideSheetBehavior
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.abs

@AndroidEntryPoint
class TextBookFragment : Hilt_TextBookFragment(), OnSectionClickListener, OnBuyChapterClickListener,
    OnGoToChapterClickListener, OnImageClickListener, OnGoToBookClickListener, OnTextBookEpisodeClickListener,
    TextEpisodeListParent, OnGoToEndTimeClickListener {

    @Inject
    lateinit var analytics: SwissKnifeAnalytics
    private var binging: FragmentTextBookBinding? = null
    private var episodesAdapter: TextEpisodesAdapter? = null
    private lateinit var freeFmDownloadHelper: FreeFmBookDownloadHelper
    private var nativeAdsActive = false
    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null

    /**
     * Пересчитывает прогресс главы и книги, обновляет таббар, список эпизодов и сохраняет прогресс
     */
    fun changeProgress(manager: RecyclerView.LayoutManager?) {
        val currentChapter = viewModel.currentChapter.value ?: 0
        var chapterProgress = 0.0f
        if (manager != null) {
            // Throws if the manager is not a GridLayoutManager.
            val gridManager = manager as GridLayoutManager
            val firstVisiblePosition = gridManager.findFirstVisibleItemPosition()
            // When the last visible item is the end-time view, reaching the bottom does not mark
            // the chapter as read.
            val lastViewEndTime = isLastViewEndTime(gridManager)
            if (firstVisiblePosition > -1) {
                val view = gridManager.findViewByPosition(firstVisiblePosition)
                if (view?.tag is TextSection) {
                    val section = view.tag as TextSection
                    // Progress is the first visible section's id over the number of text sections
                    // in the chapter. For example, id 3 of 12 gives 0.25. A missing chapter
                    // divides by 1.
                    chapterProgress = section.id.toFloat() /
                        (viewModel.allChaptersWithText[currentChapter]?.size ?: 1)
                }
            }
            // Долистали до конца главы — глава считается прочитанной
            if (!lastViewEndTime && binging?.textRecycler?.canScrollVertically(1) != true) {
                // An empty list cannot scroll either, so without this check an empty chapter would
                // count as fully read.
                if ((binging?.textRecycler?.layoutManager?.childCount ?: 0) > 0) {
                    chapterProgress = 1.0f
                }
            }
        }
        val chapterNumber = currentChapter + 1
        // Chapter index 2 of 10 chapters gives 3 / 10 = 0.3, and the tab bar shows 30.
        val bookProgress = chapterNumber.toFloat() / (viewModel.chapters.value?.size ?: 1)
        binging?.textTabbar?.changeProgress(
            chapterNumber,
            viewModel.chapters.value?.size ?: 0,
            (100 * bookProgress).toInt()
        )
        // The adapter is rebound only when the chapter is finished, progress moved more than 0.15
        // from the last save, or the chapter changed. This keeps it from rebinding on every scroll
        // step.
        if (chapterProgress == 1.0f || abs(chapterProgress - viewModel.lastSavedProgress) > 0.15f
            || viewModel.lastSavedChapter != currentChapter
        ) {
            episodesAdapter?.setPlayingInfo(
                SimpleState(viewModel.bookModel.value?.id ?: "", currentChapter, chapterProgress, true)
            )
        }
        // Nothing is saved until chapter texts are loaded.
        if (viewModel.allChaptersWithText.size > 0) {
            // The book counts as finished only on the last chapter with at least 95% of it read.
            viewModel.saveProgress(
                currentChapter,
                chapterProgress,
                bookProgress == 1.0f && chapterProgress >= 0.95f
            )
        }
    }

    private fun isLastViewEndTime(manager: GridLayoutManager): Boolean {
        val view = manager.findViewByPosition(getLastVisiblePosition(manager))
        return view is ConstraintLayout && view.id == R.id.layout_no_mins_left
    }

    /**
     * Same calculation as changeProgress, but it ignores the end-time view and never saves or
     * updates the UI.
     */
    fun getProgress(manager: RecyclerView.LayoutManager?): Float {
        val currentChapter = viewModel.currentChapter.value ?: 0
        var chapterProgress = 0.0f
        if (manager != null) {
            val gridManager = manager as GridLayoutManager
            val firstVisiblePosition = gridManager.findFirstVisibleItemPosition()
            if (firstVisiblePosition > -1) {
                val view = gridManager.findViewByPosition(firstVisiblePosition)
                if (view?.tag is TextSection) {
                    val section = view.tag as TextSection
                    chapterProgress = section.id.toFloat() /
                        (viewModel.allChaptersWithText[currentChapter]?.size ?: 1)
                }
            }
            if (binging?.textRecycler?.canScrollVertically(1) == true) {
                return chapterProgress
            }
            if ((binging?.textRecycler?.layoutManager?.childCount ?: 0) > 0) {
                return 1.0f
            }
        }
        return chapterProgress
    }

    override fun textClick(y: Float) {
        // Taps are ignored while native ads are active for a non-premium user.
        if (!viewModel.isNativeAdsNotPremiumActive) {
            clickToScreen(y)
        }
    }

    override fun openEpisodes(isClickDownloadButton: Boolean) {
        openAllEpisodes(isClickDownloadButton)
    }

    /**
     * Тап по центру показывает или скрывает панели, тапы сверху и снизу листают текст
     */
    private fun clickToScreen(yClick: Float) {
        // Every tap counts as reader activity: it resets the no-scroll time and restarts the
        // timer.
        hideFontSeekBar()
        viewModel.resetTimeWithoutScroll()
        viewModel.changeTimerRunning(true)
        // A local copy lets the null check cover the whole block.
        val binging = this.binging
        if (binging != null) {
            val topRect = Rect()
            val bottomRect = Rect()
            val tapRect = Rect()
            binging.topAreaBorder.getGlobalVisibleRect(topRect)
            binging.bottomAreaBorder.getGlobalVisibleRect(bottomRect)
            binging.tapArea.getGlobalVisibleRect(tapRect)
            // The rectangles are in global screen coordinates, so yClick must be too. The centre
            // band runs from the top of topAreaBorder to the top of bottomAreaBorder.
            if (yClick <= bottomRect.top && yClick >= topRect.top) {
                analytics.log { AnalyticsEvent.ReaderCenterTapped }
                val tabBarVisible = binging.textTabbar.isVisible
                visibilityToolbarAndTabBar(!tabBarVisible)
                val book = viewModel.bookModel.value
                if (book != null && !tabBarVisible) {
                    val chapter = viewModel.currentChapter.value ?: 0
                    analytics.log { AnalyticsEvent.ReaderMenuShown(it.bookMeta(book.id), chapter) }
                }
                // tabBarVisible still holds the state before the toggle, so the bottom margin
                // applies when the bars are being hidden for a user without premium.
                val params = binging.tapInstruction.layoutParams as ConstraintLayout.LayoutParams
                if (tabBarVisible && viewModel.canPlayPremiumBooks.value != true) {
                    params.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.nav_view_margin_bottom))
                } else {
                    params.setMargins(0, 0, 0, 0)
                }
            } else if (!nativeAdsActive && yClick < topRect.top && yClick > 0.0f) {
                if (binging.textRecycler.canScrollVertically(-1)) {
                    analytics.log { AnalyticsEvent.ReaderPageUpTapped }
                    // Scrolls 85% of the tap area so some lines stay on screen. For example, a
                    // 1000 px area scrolls 850 px.
                    binging.textRecycler.scrollBy(0, -(tapRect.height() * 0.85f).toInt())
                }
            } else if (!nativeAdsActive && yClick > bottomRect.top && binging.textRecycler.canScrollVertically(1)) {
                analytics.log { AnalyticsEvent.ReaderPageDownTapped }
                binging.textRecycler.scrollBy(0, (tapRect.height() * 0.85f).toInt())
            }
            // Any tap closes an expanded side sheet.
            if (standardSideSheetBehavior?.state == SideSheetBehavior.STATE_EXPANDED) {
                standardSideSheetBehavior?.state = SideSheetBehavior.STATE_HIDDEN
            }
        }
    }

    private fun visibilityToolbarAndTabBar(visible: Boolean) {
        binging?.let {
            it.textTabbar.isVisible = visible
            it.toolbar.isVisible = visible
            it.title.isVisible = visible
            it.topBorder.isVisible = visible
        }
    }

    /**
     * Разблокирование заблокированного эпизода
     */
    override fun unlockChapter(episodeId: EpisodeId) {
        viewModel.unlockNextEpisode(episodeId)
        viewModel.bookModel.value?.let { book ->
            val chapter = viewModel.currentChapter.value ?: 0
            analytics.log { AnalyticsEvent.ReaderEpisodeUnlocked(it.bookMeta(book.id), chapter) }
        }
    }

    /**
     * Включение воспроизведения
     */
    override fun tryStartPlaying(index: Int) {
        viewModel.bookModel.value?.let { book ->
            reportPlayClicked(index)
            // Audio resumes at the last saved chapter progress.
            switchToAudio(book.id, index, viewModel.lastSavedProgress)
        }
    }

    private fun switchToAudio(bookId: String, index: Int, chapterProgress: Float? = null) {
        // The reader is removed from the back stack before the player is shown.
        findNavController().popBackStack()
        (requireActivity() as MainActivity).player.show(
            "book",
            true,
            bookId,
            index,
            openFullScreen = false,
            chapterProgress = chapterProgress
        )
    }

    private fun reportPlayClicked(index: Int) {
        analytics.log {
            val meta = it.bookMeta(bookId)
            // Index -1 means playing the whole book, not a single episode.
            if (index == -1) {
                AnalyticsEvent.BookPlayClicked(meta)
            } else {
                AnalyticsEvent.BookEpisodePlayClicked("book", meta, index)
            }
        }
    }

    private fun reportJourneyImageClicked(image: JourneyImageUi) {
        analytics.log { AnalyticsEvent.JourneyImageClicked(image) }
    }

    private fun reportJourneyImageThumbnailClicked(image: JourneyImageUi) {
        analytics.log { AnalyticsEvent.JourneyImageThumbnailClicked(it.bookMeta(bookId), image) }
    }

    override fun onDownloadEpisodeClicked(index: Int) {
        val id = EpisodeId(bookId, index)
        analytics.logMany {
            val meta = it.bookMeta(bookId)
            listOf(
                AnalyticsEvent.OfflineDownloadClicked("reader_episodes", meta, false, index),
                AnalyticsEvent.ReaderEpisodeDownloadClicked(meta, viewModel.currentChapter.value ?: 0, index)
            )
        }
        freeFmDownloadHelper.onDownloadEpisodeClicked(
            childFragmentManager,
            id,
            viewModel.canPlayPremiumBooks.value == true,
            viewModel.bookModel.value?.isBought == true,
            viewModel.isWheelDiscountEnableForOffer,
            "reader_episodes"
        )
    }
}
