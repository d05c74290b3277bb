package com.valdarix.fling.feature.text_books

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.graphics.Color
import androidx.core.os.HandlerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdarix.fling.R
import com.valdarix.fling.databinding.FragmentTextBookBinding
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.PlaySessionType
import com.valdarix.fling.domain.data.RewardType
import com.valdarix.fling.feature.text_books.data.TextEpisodeUi
import com.valdarix.fling.ui.book.CrystalRewardDialog
import com.valdarix.fling.ui.book.helper.TextEpisodeListParent
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.loadImage
import com.valdarix.fling.utils.showBuyMissingCrystals
import com.valdarix.fling.utils.showBuyMissingCrystalsWithoutPremium
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.widget.TitleWithIcon
import com.valdarix.fling.widget.dp
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@AndroidEntryPoint
class TextBookFragment : Hilt_TextBookFragment(), OnSectionClickListener, OnBuyChapterClickListener,
    OnGoToChapterClickListener, OnImageClickListener, OnGoToBookClickListener, OnTextBookEpisodeClickListener,
    TextEpisodeListParent, OnGoToEndTimeClickListener {

    private var adapter: TextSectionsAdapter? = null
    private var binging: FragmentTextBookBinding? = null
    private var episodesAdapter: TextEpisodesAdapter? = null
    private var scrolledToInitProgress = false
    private val scope: CoroutineScope = MainScope()
    private val scrollHandler = Handler(Looper.getMainLooper())
    private val initScrollAction = Runnable { scrolledToInitProgress = true }

    /**
     * Binds the view model's live data and flows to the screen.
     */
    private fun subscribeUi(b: FragmentTextBookBinding) {

        viewModel.contentUnlocker.crystalDemandData.observe(viewLifecycleOwner) {
            when {
                // A null demand shows nothing; the premium variant is used only when the demand
                // suggests premium.
                it != null && it.suggestPremium -> showBuyMissingCrystals(
                    it,
                    "reader",
                    parentFragmentManager
                )

                it != null -> showBuyMissingCrystalsWithoutPremium(it, parentFragmentManager)
            }
        }

        viewModel.crystalCounter.observe(viewLifecycleOwner) {
            b.bookCrystalCounter.root.setCount(it)
        }

        viewModel.chapters.observe(viewLifecycleOwner) {
            // The episode list is filled only once per view model, so later emissions of chapters
            // never rebuild it.
            if (!viewModel.wasChaptersCreated) {
                val content = it.toMutableList()
                // Two placeholder entries with an empty id and index -1 are put in front, so the
                // real chapters start at adapter position 2.
                content.add(0, TextEpisodeUi(EpisodeId("", -1), "", "", "", true, 0, false, false, 0L))
                content.add(1, TextEpisodeUi(EpisodeId("", -1), "", "", "", true, 0, false, false, 0L))
                episodesAdapter?.setEpisodes(content)
                viewModel.wasChaptersCreated = true
            }
        }

        viewModel.resultItemsList.observe(viewLifecycleOwner) {
            adapter?.submitList(viewModel.getFormattedList(it))
            viewModel.startingProgress.value?.let { needBook ->
                if (!viewModel.progressWasOpened) {
                    // Set before navigating, so the saved chapter opens only once per view model,
                    // not on every list update.
                    viewModel.progressWasOpened = true
                    goToChapter(needBook.first, needBook.second)
                }
                // The list keeps scrolling to the saved block on every emission until the delayed
                // action marks the first scroll as done.
                if (!scrolledToInitProgress) {
                    // Only one delayed action is pending at a time, so repeated emissions don't
                    // keep pushing back the 700 ms window.
                    if (!HandlerCompat.hasCallbacks(scrollHandler, initScrollAction)) {
                        scrollHandler.postDelayed(initScrollAction, 700L)
                    }
                    binging
                        ?.textRecycler
                        ?.scrollToPosition(viewModel.findNearestBlock(it.size, needBook.second))
                }
            }
            changeProgress(b.textRecycler.layoutManager)
            binging?.fontSeekbar?.progress = viewModel.newFontSize
            changeColor(viewModel.readerInverted)
            // Loading ends only after the list, font size and colours have been applied.
            viewModel.changeLoadingState(false)
        }

        viewModel.bookModel.observe(viewLifecycleOwner) { book ->
            b.title.text = book.title
            b.textTabbar.tabSwitch?.visibility = if (book.hasAudio) View.VISIBLE else View.GONE
            b.bookHeaderName.setContent {
                TitleWithIcon(
                    title = book.title,
                    icon = R.drawable.arrow_25,
                    font = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_700),
                    fontSize = 20.dp,
                    color = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
                    maxLines = 2,
                    horizontalArrangement = Arrangement.Start
                )
            }
            b.bookHeaderImage.loadImage(book.imageRef)
            b.bookHeaderInfo.text = book.buildInfoStringSizeWithDuration(requireContext())
            episodesAdapter?.setBookDownloadedSize(book.bookDownloadSize)
            updateUiBuyBook(b, book.isBought)
        }

        viewModel.canPlayPremiumBooks.observe(viewLifecycleOwner) { isRemoveBanner ->
            updateMarginsForRemoveBanner(
                b,
                isRemoveBanner,
                viewModel.networkConnected.value ?: true
            )
            // The balance is shown only when premium books can't be played.
            changeVisibilityBalance(b, !isRemoveBanner)
            if (!viewModel.instructionClosed) {
                analytics.log { readerTapInstructionShown() }
                b.tapInstruction.visibility = View.VISIBLE
            } else
                b.tapInstruction.visibility = View.GONE
        }

        viewModel.visibleRewardsBalance.observe(viewLifecycleOwner) {
            b.menuTextRewards.visibility = if (it) View.VISIBLE else View.GONE
        }

        lifecycleScope.launch {
            // Errors are collected only while the view is at least STARTED.
            viewModel.errorMessage.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED).collect { message ->
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }

        viewModel.pendingReward.observe(viewLifecycleOwner) { type ->
            if (type != RewardType.None) {
                CrystalRewardDialog.newInstance(type).showSingle(childFragmentManager, "Reward")
                // Resetting matters because LiveData hands its last value to each new observer,
                // which would show the dialog again when the view is recreated.
                viewModel.resetPendingReward()
            }
        }

        viewModel.currentChapter.observe(viewLifecycleOwner) {
            // A chapter change clears the selected image.
            adapter?.setSelectedImage(null)
        }

        viewModel.loadingContentState.observe(viewLifecycleOwner) {
            changeStateLoading(it)
        }

        viewModel.networkConnected.observe(viewLifecycleOwner) { isConnected ->
            episodesAdapter?.setNetworkConnected(isConnected)
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Ticks are handled only while RESUMED, and collectLatest drops unfinished work
                // when a newer tick arrives.
                analytics.textPlaySessionTicker.ticker.collectLatest {
                    viewModel.updateCurrentSession(it)
                    viewModel.playingBookInBackground.value?.let { book ->
                        analytics.updateReadingSession(book, it)

                        // Progress is saved only for text sessions and only once a last item
                        // position is known; the percent falls back to 0.
                        if (viewModel.checkBookType() == PlaySessionType.Text) {
                            viewModel.lastItemPosition?.let { episode ->
                                viewModel.onProgressUpdate(
                                    book = book, episode = episode, sessionUpdate = it,
                                    percent = viewModel.playPercentLive.value ?: 0f
                                )
                            }
                        }
                    }
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                mediaPlaybackState.collectLatest {
                    val isPlaying = it.isPlayingOrBuffering
                    viewModel.changePlayPause(isPlaying)
                    // When playback stops, statistics are saved and the reading session is
                    // flushed.
                    if (!isPlaying)
                        viewModel.playingBookInBackground.value?.let { book ->
                            analytics.saveForStatistics()
                            analytics.updateReadingSession(book)

                            // Progress is not written here after a back press.
                            if (viewModel.checkBookType() == PlaySessionType.Text &&
                                !viewModel.wasBackPress
                            )
                                viewModel.apply {
                                    lastItemPosition?.let { episode ->
                                        onProgressUpdate(
                                            book,
                                            episode,
                                            currentSession,
                                            viewModel.playPercentLive.value ?: 0f
                                        )
                                    }
                                }
                        }
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collectLatest {
                    // Any event ends the loading state, whatever its content.
                    changeStateLoading(false)
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.playInPauseFlow.collectLatest {
                    val isPlaying = if (it.isPlayingOrBuffering) {
                        // Any playback hides the tap hint and marks it closed, so it stays hidden
                        // on later emissions.
                        b.tapInstruction.visibility = View.GONE
                        viewModel.instructionClosed = true
                        true
                    } else {
                        // With no media controller, this counts as not playing.
                        mediaController?.isPlaying ?: false
                    }
                    viewModel.changePlayPause(isPlaying)
                }
            }
        }
    }

}
