/*
 * Drives the full-screen audio player sheet: it renders LiveData and Flow state from the
 * activity-scoped AudioPlaybackViewModel into a view binding, and turns taps into calls on
 * viewModel.controls, into dialogs or into navigation. Dialog results come back through fragment
 * result listeners registered once in onCreate, and EventBus events arrive between onCreate and
 * onDestroy. The host sheet reports its state through onSheetStateChanged, which updates
 * fullPlayerUiState; that flag then gates the gift snackbar, the switch-voices hint and the
 * balance widget. The binding exists only between onCreateView and onDestroyView, so late
 * callbacks reach it through binding?. Showing, hiding and minimizing the player sheet is left to
 * MainActivity.Player.
 */
package com.valdarix.fling.ui.audio

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withResumed
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.abtest.MlRecommendationsAnalytics
import com.valdarix.fling.analytics.AnalyticsEvent
import com.valdarix.fling.analytics.SwissKnifeAnalytics
import com.valdarix.fling.databinding.FragmentAudioPlayerBinding
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.BookWithBookmark
import com.valdarix.fling.domain.data.EpisodeId
import com.valdarix.fling.domain.data.RewardType
import com.valdarix.fling.domain.data.toTime
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.event.AutoPlayModeChangeEvent
import com.valdarix.fling.event.BookEpisodeFlingSeriesEvent
import com.valdarix.fling.event.FragmentCommandEvent
import com.valdarix.fling.event.LeaveBookEvent
import com.valdarix.fling.feature.ads_hypothesis.AdLoadMonitor
import com.valdarix.fling.feature.auto_close_dialogs.CloseableDialog
import com.valdarix.fling.feature.buy_book.BuyBookBottomSheetDialog
import com.valdarix.fling.feature.buy_book.BuyBookPage
import com.valdarix.fling.feature.feedback_content.createFeedbackContentHintSnackbar
import com.valdarix.fling.feature.feedback_content.reportEvent
import com.valdarix.fling.feature.feedback_content.ui.FeedbackContentStartDialog
import com.valdarix.fling.feature.gifts.GiftManager
import com.valdarix.fling.feature.gifts.GiftStatus
import com.valdarix.fling.feature.gifts.reportGiftsOpened
import com.valdarix.fling.feature.gifts.ui.RewardsFragment
import com.valdarix.fling.feature.recommendations_after_book.RecommendationAfterBookDialog
import com.valdarix.fling.ui.FlingHintSnackbar
import com.valdarix.fling.ui.MainActivityViewModel
import com.valdarix.fling.ui.book.CrystalRewardDialog
import com.valdarix.fling.ui.review.ReviewDialog
import com.valdarix.fling.ui.rewards.RewardState
import com.valdarix.fling.utils.AppType
import com.valdarix.fling.utils.Clone
import com.valdarix.fling.utils.applyStatusBarsPadding
import com.valdarix.fling.utils.dpToPxInt
import com.valdarix.fling.utils.formatShortForm
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrDrawableResId
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.utils.loadImage
import com.valdarix.fling.utils.loadImageBlur
import com.valdarix.fling.utils.navigateSafe
import com.valdarix.fling.utils.onVisibilityChanged
import com.valdarix.fling.utils.setDebouncedClickListener
import com.valdarix.fling.utils.showBuyMissingCrystals
import com.valdarix.fling.utils.showBuyMissingCrystalsWithoutPremium
import com.valdarix.fling.utils.showSingle
import com.valdarix.fling.utils.toDp
import com.valdarix.fling.widget.CircleButton
import com.valdarix.fling.widget.PointerSnackbar
import com.valdarix.fling.widget.findSuitableParent
import com.valdarix.fling.widget.getDp
import com.valdarix.fling.widget.TitleWithIcon
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@AndroidEntryPoint(Fragment::class)
class AudioPlayerFragment : Hilt_AudioPlayerFragment(), CloseableDialog {

  @Inject
  lateinit var adLoadMonitor: AdLoadMonitor

  @Inject
  lateinit var giftManager: GiftManager

  @Inject
  lateinit var timeBalanceManager: FlingTimeBalanceManager

  /**
   * Resolved on every access: requireActivity() throws while the fragment is detached, and the
   * cast fails if the host is not MainActivity.
   */
  internal val player: MainActivity.Player
    get() = (requireActivity() as MainActivity).player

  /**
   * Scoped to the activity, so any fragment of the same activity that uses activityViewModels gets
   * this same instance and state.
   */
  internal val viewModel: AudioPlaybackViewModel by activityViewModels()
  /**
   * Set in onCreateView and cleared in onDestroyView; posted runnables, coroutines and
   * EventBus-driven code must use binding? because they can run after the view is gone.
   */
  private var binding: FragmentAudioPlayerBinding? = null

  @Inject
  lateinit var localStorage: AppLocalStorage

  @Inject
  lateinit var analytics: SwissKnifeAnalytics

  @Inject
  lateinit var remoteConfig: FlingRemoteConfig

  @Inject
  lateinit var mlRecommendationsAnalytics: MlRecommendationsAnalytics

  /**
   * Both hints are built in setupUi once the binding exists, and are later shown or dismissed by
   * checkFeedbackContentHint and checkSwitchVoicesHint.
   */
  private var hintFeedbackContent: FlingHintSnackbar? = null
  private var hintSwitchVoices: FlingHintSnackbar? = null

  private val mainActivityViewModel: MainActivityViewModel by activityViewModels()
  /**
   * Height of the recommendation card in dp, or -1 until its first layout;
   * updateRecommendationBook compares it with RECOMMENDATION_BOOK_LAYOUT_MIN_HEIGHT_IN_DP, so an
   * unmeasured card is treated as too small.
   */
  private var recommendationLayoutHeight: Int = -1

  /**
   * EventBus delivers this on the main thread, but only while the fragment is registered (onCreate
   * to onDestroy); any auto-play mode change turns the auto-unlock popup off, whatever the new
   * mode is.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(event: AutoPlayModeChangeEvent) {
    viewModel.changeAutoUnlockPopupEnabled(false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registered in onCreate rather than with the view, so events still arrive while the view is
    // destroyed; the handler touches only the view model, never the binding.
    EventBus.getDefault().register(this)
    // The chosen speed comes back as an Int and is forwarded unchanged; it is the same unit as
    // playSpeedX100, which the speed button sends into the dialog.
    PlaySpeedDialog.registerSpeedResultListener(this, "PlaySpeedDialog") { speedInt ->
      viewModel.setPlaybackSpeed(speedInt)
    }
    // Handles both outcomes of the sleep timer dialog: onActivate receives the chosen minutes, and
    // onReset cancels a running timer.
    SleepTimerDialog.registerSleepTimerResultListener(
      this,
      "SleepTimerDialog",
      onActivate = { minutes ->
        val duration = if (minutes == -1) {
          analytics.log { AnalyticsEvent.SleepTimerStarted(source = AnalyticsEvent.SleepTimer.PLAYER_SCREEN, -1, "end_episode") }
          Duration.INFINITE
        } else {
          analytics.log { AnalyticsEvent.SleepTimerStarted(source = AnalyticsEvent.SleepTimer.PLAYER_SCREEN, minutes, "timer") }
          minutes.toDuration(DurationUnit.MINUTES)
        }
        viewModel.startSleepTimer(duration)
      },
      onReset = {
        viewModel.resetSleepTimer()
      }
    )
    // The result bundle is ignored; any result under this key makes the unlocker silently repeat
    // its last unlock attempt.
    setFragmentResultListener("unlockResultKey") { _, _ ->
      viewModel.contentUnlocker.repeatLastUnlockSilent()
    }
    // A null voice (dialog dismissed) and a voice equal to the current one are both ignored. Only
    // when some episode is already downloaded does the user get a confirmation first, because
    // confirming also deletes the downloads.
    SwitchVoiceDialog.registerVoiceSelectResultListener(this) { voice ->
      if (voice == null) return@registerVoiceSelectResultListener
      if (!viewModel.isVoiceChange(voice)) return@registerVoiceSelectResultListener
      if (viewModel.hasAnyDownloadedEpisode()) {
        SwitchVoiceConfirmDialog.newInstance(voice).showSingle(parentFragmentManager, "SwitchVoiceConfirmDialog")
      } else {
        viewModel.setSelectedVoice(voice)
      }
    }

    // Reached only from the confirmation dialog, so selecting the voice and deleting the
    // downloaded episodes happen together.
    SwitchVoiceConfirmDialog.registerSwitchVoiceConfirmListener(this) { voice ->
      viewModel.setSelectedVoiceAndDeleteDownloads(voice)
    }
  }

  private companion object {
    /**
     * Minimum card height in dp; below it the recommendation card drops its cover, info block and
     * "new" badge.
     */
    private const val RECOMMENDATION_BOOK_LAYOUT_MIN_HEIGHT_IN_DP = 260
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // Inflated with the fragment's own layoutInflater and no parent; the fragment manager attaches
    // the returned root to the container.
    val binding = FragmentAudioPlayerBinding.inflate(layoutInflater)
    this.binding = binding
    applyStatusBarsPadding(binding.root)

    // setupUi must run first: it creates hintSwitchVoices, which the book and network observers in
    // subscribeUi use through checkSwitchVoicesHint.
    setupUi(binding)
    subscribeUi(binding)

    return binding.root
  }

  private fun setupUi(b: FragmentAudioPlayerBinding) {
    with(b) {
      val controlButtons = listOf(
        audioPlayButton,
        audioPauseButton,
        audioPlayerForwardButton,
        audioPlayerBackwardButton
      )

      // All four transport buttons share audioPlayerButtonsListener, which dispatches on the view
      // id.
      controlButtons.forEach { button ->
        button.setOnClickListener(audioPlayerButtonsListener)
      }

      audioPlayerUnlockButton.apply {
        setTextColor(android.graphics.Color.BLACK)
        setBackgroundResource(R.drawable.bg_small_play_ads)
        // These padding values are raw pixels, not dp.
        setPadding(30, 10, 30, 10)
      }

      playerRoot.setOnClickListener {
        // Intentionally empty: swallows clicks
      }
      audioSeekbar.setOnClickListener {
        // Intentionally empty: swallows clicks
      }
      // When playSpeedX100 has no value yet, the dialog opens with 100.
      audioPlayerSpeedButton.setOnClickListener {
        viewModel.bookId?.let { bookId -> analytics.log { AnalyticsEvent.PlayerOpenSpeedClicked(bookId) } }
        PlaySpeedDialog.newInstance(viewModel.playSpeedX100.value ?: 100, viewModel.bookId)
          .showSingle(parentFragmentManager, "speed select")
      }
      // Only changes made by the user seek. timelineState also writes progress in code, which
      // fires onProgressChanged with fromUser false; without the check each timeline update would
      // seek back into the player. While dragging, every step seeks and is logged.
      audioSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
          if (fromUser) {
            viewModel.controls.seekTo(progress)
            analytics.log(AnalyticsEvent.PlayerChangePositionClicked(progress))
          }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
      })
      // Collapsing is done through the activity's player with animation; onSheetStateChanged then
      // reports the collapsed state back.
      audioPlayerCollapseButton.setOnClickListener {
        player.show(
          "miniplayer",
          animate = true
        )
      }
      audioPlayerUnlockButton.apply {
        isInvisible = true // hide permanently
      }
      audioPlayerChaptersButton.setOnClickListener { openPlaylist() }

      // Does nothing until a book is loaded. The episode index falls back to -1 when unknown, and
      // the current position in seconds is cut to an Int, for example 73.9 becomes 73.
      audioPlayerFeedbackContentButton.setOnClickListener {
        viewModel.book.value?.let { book ->
          val episodeIndex = viewModel.uiState.value?.episodeId?.episodeIndex ?: -1
          val position = viewModel.getCurrentSec()?.toInt()

          FeedbackContentStartDialog.newInstance(
            bookId = book.id,
            position = episodeIndex,
            sourceFrom = "audio",
            secondPointer = position,
          ).showSingle(childFragmentManager, "FeedbackContentStart")
        }
      }

      audioPlayerSleepTimerButton.setOnClickListener {
        analytics.log { AnalyticsEvent.SleepTimerOpenClicked(AnalyticsEvent.SleepTimer.PLAYER_SCREEN) }
        // isReset is true only while a timer is active, which lets the dialog offer cancelling it.
        SleepTimerDialog.newInstance(isReset = viewModel.sleepTime.value is AudioPlaybackViewModel.SleepTimerState.Active)
          .showSingle(parentFragmentManager, "sleep timer select")
      }
      audioPlayerSwitchTextButton.setOnClickListener { switchToText() }
      audioPlayerSwitchVoicesButton.setOnClickListener { switchVoices() }

      // Plays the recommended book unless the user has no time left, is not premium, and the book
      // is known to be unbought. For example, balance 0, not premium and isBought false opens the
      // buy sheet. If the book is null, isBought == false is false, so the play branch runs.
      playerRecommendationBook.bookPlayButton.setOnClickListener {
        val recommendationBookId = viewModel.recommendationBook.value?.id.orEmpty()
        analytics.log {
          AnalyticsEvent.PlayerRecommendationPlayClicked(
            recommendationBookId,
            source = "player",
          )
        }

        if (viewModel.timeBalance.toTime() <= 0L
          && viewModel.isPremium.value != true
          && viewModel.recommendationBook.value?.isBought == false
        ) {
          openDialogBuyBook("player", recommendationBookId)
        } else {
          viewModel.playBook(
            "book_recommendation",
            bookId = viewModel.recommendationBook.value?.id.orEmpty()
          )

          // The card is hidden once playback of the recommendation starts, so the cover image
          // shows again.
          showRecommendationBook(false)
        }
      }

      playerRecommendationBook.closeButton.setOnClickListener {
        val recommendationBookId = viewModel.recommendationBook.value?.id.orEmpty()
        analytics.log {
          AnalyticsEvent.CrossPromoCloseButtonTapped(
          book = recommendationBookId,
          screen = "player"
          )
        }

        showRecommendationBook(false)
      }

      //onboarding
      hintSwitchVoices = createSwitchVoiceHint(b)
      hintFeedbackContent = createFeedbackContentHint(b)

      // If the card already has a valid layout, its height is read now. Otherwise a one-shot
      // listener removes itself on the first layout pass and stores the height then, so later
      // layouts do not overwrite it. toDp converts the measured pixels.
      playerRecommendationBook.root.apply {
        if (isLaidOut && !isLayoutRequested) {
          recommendationLayoutHeight = toDp(measuredHeight)
        } else {
          addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
              view: View,
              left: Int,
              top: Int,
              right: Int,
              bottom: Int,
              oldLeft: Int,
              oldTop: Int,
              oldRight: Int,
              oldBottom: Int
            ) {
              view.removeOnLayoutChangeListener(this)
              recommendationLayoutHeight = toDp(view.measuredHeight)
            }
          })
        }
      }

      // The NOIRLIT app type uses loadImageBlur's default blur; every other app type passes
      // explicit blur values.
      if (Clone.appType == AppType.NOIRLIT) {
        highlightAnimation.loadImageBlur(
          drawableId = R.drawable.bg_circle_feedback_content,
        )
      } else {
        highlightAnimation.loadImageBlur(
          drawableId = R.drawable.bg_circle_feedback_content,
          blurSize = 12,
          blurRadius = 1,
        )
      }

      // The title and the info line both open the book page of the currently playing book.
      playerAudioTitle.setDebouncedClickListener {
        openBook(bookId = viewModel.bookId)
      }

      playerAudioInfo.setDebouncedClickListener {
        openBook(bookId = viewModel.bookId)
      }

      // Falls back to the current book when no recommendation is loaded.
      playerRecommendationBook.ivBookRecommendation.setDebouncedClickListener {
        openBook(bookId = viewModel.recommendationBook.value?.id ?: viewModel.bookId)
      }
      // Compose download button; it opens the same playlist as the chapters button. Its colors are
      // read from theme attributes whenever it composes.
      btnDownloadBook.setContent {
        CircleButton(
          onClick = { openPlaylist() },
          enabled = true,
          drawable = requireContext().getAttrDrawableResId(R.attr.downloadEpisodeIcon),
          selected = false,
          colorIconPrimary = Color(requireContext().getAttrColor(R.attr.contentButtonTagsPrimaryBrand)),
          colorBackgroundPrimary = Color(requireContext().getAttrColor(R.attr.bgMainPrimary)),
          colorBackgroundActive = Color(requireContext().getAttrColor(R.attr.bgMainSecondary)),
          colorContentPrimary = Color(requireContext().getAttrColor(R.attr.contentButtonTagsPrimary)),
          colorContentDisable = Color(requireContext().getAttrColor(R.attr.contentButtonTagsDisabled)),
        )
      }
    }
  }

  /**
   * Only runs when a book id is known. The "paused" analytics event is logged only if audio was
   * playing, but playback is paused either way before the dialog opens. The chosen voice comes
   * back through the listener registered in onCreate.
   */
  private fun switchVoices() {
    viewModel.bookId?.let { bookId ->
      analytics.log {
        AnalyticsEvent.VoiceButtonClicked(
          book = bookId,
          screen = AnalyticsEvent.Source.FULL_PLAYER,
        )
      }

      if (viewModel.isPlaying()) {
        analytics.log {
          AnalyticsEvent.VoicePopup_PlayingPaused(
            book = bookId,
            source = AnalyticsEvent.Source.FULL_PLAYER,
          )
        }
      }

      viewModel.controls.pause()

      SwitchVoiceDialog.newInstance(
        bookId,
      ).showSingle(parentFragmentManager, "SwitchVoices")
    }
  }

  /**
   * Opens the text reader at the current episode, or at episode 0 when the UI state has none yet.
   * Users with no time left who are neither premium nor owners of the book get the buy sheet
   * instead.
   */
  private fun switchToText() {
    val bookId = viewModel.bookId ?: return
    val episodeId = (viewModel.uiState.value?.episodeId) ?: EpisodeId(bookId, 0)
    viewModel.apply {
      analytics.log {
        AnalyticsEvent.SwitchToTextClick(
          book = bookId,
          episode = episodeId.episodeIndex,
        )
      }
      // The download check runs before the gate, so the flag is ready for the navigation
      // arguments.
      val isEpisodeDownloaded = checkEpisodeDownloaded(episodeId.episodeIndex)
      if (timeBalance.toTime() <= 0L
        && isPremium.value != true
        && !isBookBought()
      ) {
        openDialogBuyBook("player", bookId)
      } else {
        if (isPlaying()) {
          analytics.log {
            AnalyticsEvent.PopupSwitch_PauseClick(
              book = bookId,
              episode = episodeId.episodeIndex
            )
          }
        }
        // Playback stops before the switch. navArg is built afterwards from currentProgress, with
        // 0 when unknown.
        player.stop()

        val navArg =
          makeSwitchToTextNavArg(
            episodeId = episodeId,
            isEpisodeDownloaded = isEpisodeDownloaded,
            episodeProgress = currentProgress ?: 0F
          )

        // Navigation runs in the hide callback, so the text screen opens only once the player
        // sheet has finished hiding.
        player.hide {
          findNavController().navigate(R.id.nav_text_book, navArg)
        }
      }
    }
  }

  /**
   * These keys must match the argument names read by nav_text_book. fromStart is false so that the
   * reader uses progress instead of starting at the top of the chapter.
   */
  private fun makeSwitchToTextNavArg(
    episodeId: EpisodeId,
    isEpisodeDownloaded: Boolean,
    episodeProgress: Float,
  ) = bundleOf(
    "bookId" to episodeId.bookId,
    "numberChapter" to episodeId.episodeIndex,
    "sourceFrom" to "player",
    "fromStart" to false,
    "chapterDownloaded" to isEpisodeDownloaded,
    "progress" to episodeProgress,
  )

  /**
   * Uses the loaded book's id, not viewModel.bookId, so nothing opens until the book is loaded.
   * Both analytics events are sent in one batch.
   */
  private fun openPlaylist() {
    (viewModel.book.value?.id)?.let { bookId ->
      analytics.logMany {
        listOf(
          AnalyticsEvent.PlayerOpenListenChapterClicked(bookId),
          AnalyticsEvent.PlayerChapterScreenOpened(bookId),
        )
      }
      PlaylistFragment
        .newInstance(
          bookId
        )
        .showSingle(childFragmentManager, "playlist")
    }
  }

  /**
   * If the series screen is already the current destination, the new book and episode are posted
   * to it over EventBus instead of navigating. This avoids stacking a second copy; the player is
   * minimized in both cases.
   */
  private fun openFlingSeries() {
    val bookId = viewModel.bookId
    val episodeIndex = viewModel.uiState.value?.episodeId?.episodeIndex ?: 0
    if (findNavController().currentDestination?.id == R.id.flingSeries) {
      EventBus.getDefault().post(BookEpisodeFlingSeriesEvent(bookId, episodeIndex))
    } else {
      findNavController().navigate(
        R.id.flingSeries,
        bundleOf(
          "bookId" to bookId,
          "episodeIndex" to episodeIndex,
        )
      )
    }
    player.minimize()
  }

  private fun reportOpenFlingSeries() {
    viewModel.bookId?.let { bookId ->
      val episodeIndex = viewModel.uiState.value?.episodeId?.episodeIndex ?: 0
      analytics.log {
        AnalyticsEvent.PlayerCinemaIconClicked(
          book = bookId,
          episode = episodeIndex
        )
      }
    }

  }

  /**
   * Only a user-triggered unlock opens the buy sheet; byUser false does nothing.
   */
  private fun handleEpisodeUnlock(byUser: Boolean) {
    if (byUser) {
      BuyBookBottomSheetDialog.newInstance(
        "player",
        "player",
        "no_time_left",
        initPage = BuyBookPage.Start,
        bookId = viewModel.bookId,
        wasDiscountEnabled = viewModel.isDiscount(),
      )
        .showSingle(childFragmentManager, "BuyBookDialog")
    }
  }

  /**
   * LiveData observers are tied to viewLifecycleOwner, so they stop with the view. The flows are
   * collected in the fragment's lifecycleScope.
   */
  private fun subscribeUi(b: FragmentAudioPlayerBinding) {
    with(viewModel) {

      // The balance goes to the embedded FreeBalanceFragment. The safe calls skip the update if
      // the view or the child fragment is not there.
      timeCount.observe(viewLifecycleOwner) { balance ->
        lifecycleScope.launch {
          binding?.freeBalanceFragmentContainerView?.getFragment<FreeBalanceFragment>()?.setData(balance)
        }
      }

      premiumProduct.observe(viewLifecycleOwner) {
      }
      // Each premium change asks the view model to recompute locks. When the user is premium, the
      // unlock button is hidden on price updates.
      isPremium.observe(viewLifecycleOwner) { isPremium ->
        viewModel.changeLockAfterPremiumChanged()
        activeUnlockCrystalPrice.observe(viewLifecycleOwner) { active ->
          if (isPremium) {
            b.audioPlayerUnlockButton.isInvisible = true
          }
        }
      }

      // Converts hundredths into a label: 150 becomes "1.5x" and 100 becomes "1.0x".
      playSpeedX100.observe(viewLifecycleOwner) { speedX100 ->
        b.audioPlayerSpeedButton.text = "${speedX100 / 100f}x"
      }

      // Crystal shortfalls are not shown while navigation is on nav_text_book. Otherwise
      // suggestPremium chooses between the dialog that offers premium and the one without it; a
      // null demand shows nothing.
      contentUnlocker.crystalDemandData.observe(viewLifecycleOwner) { crystalDemand ->
        val curFragment = findNavController().currentDestination?.id
        if (curFragment == null || curFragment != R.id.nav_text_book) {
          if (crystalDemand?.suggestPremium == true) {
            showBuyMissingCrystals(crystalDemand, "player", parentFragmentManager)
          } else
            crystalDemand?.let { showBuyMissingCrystalsWithoutPremium(it, parentFragmentManager) }
        }
      }

      // A reward other than None opens the reward dialog and is then cleared with
      // resetPendingReward, so the value is consumed once.
      pendingReward.observe(viewLifecycleOwner) { rewardType ->
        if (rewardType != RewardType.None) {
          CrystalRewardDialog
            .newInstance(rewardType)
            .showSingle(childFragmentManager, "Reward")
          resetPendingReward()
        }
      }
      // In the Active state the label has a second line with the remaining time. lineCount is only
      // known after layout, so setLines runs in a posted runnable and falls back to 1 when
      // lineCount is still 0. isActivated switches the button's styling while a timer runs.
      sleepTime.observe(viewLifecycleOwner) { state ->
        b.audioPlayerSleepTimerButton.apply {
          text = state.toButtonText()
          post {
            setLines(if (lineCount > 0) lineCount else 1)
          }
          isActivated = when (state) {
            is AudioPlaybackViewModel.SleepTimerState.Idle -> false
            is AudioPlaybackViewModel.SleepTimerState.Active -> true
          }
        }
      }
      // Every true emission opens the review dialog for the current book; false is ignored.
      lifecycleScope.launch {
        showReview.collect { isShow ->
          if (isShow) {
            ReviewDialog
              .newInstance(bookId)
              .showSingle(childFragmentManager, ReviewDialog.KEY)
          }
        }
      }

      lifecycleScope.launch {
        showRecommendations.collect { }
      }

      // No active unlock price means nothing to unlock, so the unlock button stays hidden.
      activeUnlockCrystalPrice.observe(viewLifecycleOwner) { crystal ->
        val showAdsText = getString(R.string.text_ad)
        if (crystal == null) {
          b.audioPlayerUnlockButton.isInvisible = true
        }
      }

      // The cover is fitted and rounded with 15dp corners. The switch-to-text button appears only
      // when hasText is exactly true. Book changes can change hasVoices, so the voice button and
      // its hint are re-evaluated here.
      book.observe(viewLifecycleOwner) { book ->
        b.playerAudioImage.loadImage(book?.imageRef) {
          it
            .transform(FitCenter(), RoundedCorners(dpToPxInt(15)))
        }
        b.playerAudioTitle.text = book?.title
        b.audioPlayerSleepTimerButton.isVisible = true
        updateSwitchVoicesVisibility(b)
        checkSwitchVoicesHint()
        b.audioPlayerSwitchTextButton.isVisible = book?.hasText == true
      }

      // The voice switch button needs connectivity, so every network change re-checks its
      // visibility and its hint.
      networkConnected.observe(viewLifecycleOwner) {
        updateSwitchVoicesVisibility(b)
        checkSwitchVoicesHint()
      }

      uiState.observe(viewLifecycleOwner) { uiState ->
        b.playerAudioInfo.text = uiState.episodeDescription
      }
      // isInvisible keeps the space of hidden buttons, so the layout does not shift. While
      // loading, the spinner replaces both play and pause. Otherwise exactly one shows:
      // showPauseButton true shows pause and hides play.
      buttonsState.observe(viewLifecycleOwner) { buttonsState ->
        b.audioPlayerBackwardButton.isInvisible = !buttonsState.showPrevButton
        b.audioPlayerForwardButton.isInvisible = !buttonsState.showNextButton

        if (buttonsState.showLoadingProgress) {
          b.audioLoadingProgress.isVisible = true
          b.audioPauseButton.isInvisible = true
          b.audioPlayButton.isInvisible = true
        } else {
          b.audioLoadingProgress.isInvisible = true
          b.audioPauseButton.isInvisible = !buttonsState.showPauseButton
          b.audioPlayButton.isInvisible = buttonsState.showPauseButton
        }
      }
      // Writing progress here fires onProgressChanged with fromUser false, which the seek listener
      // ignores.
      timelineState.observe(viewLifecycleOwner) { timelineState ->
        b.audioSeekbarStart.text = timelineState.start
        b.audioSeekbarEnd.text = timelineState.end
        b.audioSeekbar.progress = timelineState.progress
      }

      errorMessage.observe(viewLifecycleOwner) { message ->
        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
      }

      // Only recommendations with audio fill the card; null or text-only books leave what is
      // already shown.
      recommendationBook.observe(viewLifecycleOwner) { book ->
        book?.takeIf { it.hasAudio }?.let {
          updateRecommendationBook(b, it)
        }
      }
      // The card is only offered while paused, so it is hidden as soon as playback starts.
      isPlayingState.observe(viewLifecycleOwner) { isPlaying ->
        if (isPlaying){
          showRecommendationBook(isShow = false)
        }
      }

      // Entering or leaving the full player refreshes the gifts and the balance widget. The bought
      // flag falls back to false when no book is loaded yet.
      fullPlayerUiState.observe(viewLifecycleOwner) { isFullPlayer ->
        binding?.let {
          updateGifts(it, giftManager.unreceivedBonus)
        }
        updateUiBuyBook(b, viewModel.book.value?.isBought ?: false, isFullPlayer)
      }

      // The claim snackbar depends on whether the rewards menu is visible, so every visibility
      // change re-evaluates it.
      b.menuAudioRewards.onVisibilityChanged {
        updateGifts(b, giftManager.unreceivedBonus)
      }

      // The collector runs only while the fragment is RESUMED and restarts on every resume.
      lifecycleScope.launch {
        repeatOnLifecycle(Lifecycle.State.RESUMED) {
          mainActivityViewModel.balanceWidgetVisibilityStrategy.collect { strategy ->
            when (strategy) {
              MainActivityViewModel.BalanceWidgetVisibilityStrategy.Hide -> {
              }
              MainActivityViewModel.BalanceWidgetVisibilityStrategy.Show -> {
              }
              MainActivityViewModel.BalanceWidgetVisibilityStrategy.Auto -> {
                fullPlayerUiState.observe(viewLifecycleOwner) { }
              }
            }
          }
        }
      }

      // Setting this visibility also triggers the onVisibilityChanged callback above, which
      // refreshes the gift snackbar.
      visibleRewardsBalance.observe(viewLifecycleOwner) { visible ->
        b.menuAudioRewards.isVisible = visible
      }
    }
  }

  /**
   * One listener for the transport buttons, chosen by view id; forward and backward pass the same
   * 30000 step to next and prev.
   */
  private val audioPlayerButtonsListener = View.OnClickListener {
    when (it.id) {
      R.id.audio_player_forward_button -> viewModel.controls.next(30000)
      R.id.audio_player_backward_button -> viewModel.controls.prev(30000)
      // Pause first posts a LeaveBookEvent with -1 chapter and -1 progress. If a recommendation is
      // due, the card is shown. Otherwise, past episode index 4, a second LeaveBookEvent carries
      // the real chapter and the timeline progress divided by 100, for example 57 becomes 0.57.
      // Pausing, the feedback hint and the glow follow in both cases.
      R.id.audio_pause_button -> {
        EventBus.getDefault().post(
          LeaveBookEvent(
            recommendationRoman = false,
            bookId = viewModel.bookId ?: "",
            chapterNumber = -1,
            progress = -1F,
            isBookBought = viewModel.book.value?.isBought ?: false
          )
        )
        if (viewModel.checkShowRecommendation()) {
          val recommendationBookId = viewModel.recommendationBook.value?.id ?: ""
          analytics.log { AnalyticsEvent.BookRecommendationDisplayed(recommendationBookId) }
        showRecommendationBook(true)

        }else{
          if ((viewModel.uiState.value?.episodeId?.episodeIndex ?: 0) > 4){
            EventBus.getDefault().post(
              LeaveBookEvent(
                recommendationRoman=false,
                bookId = viewModel.bookId ?: "",
                chapterNumber = viewModel.uiState.value?.episodeId?.episodeIndex ?: 0,
                (viewModel.timelineState.value?.progress ?: 0).toFloat() / 100,
                isBookBought = viewModel.book.value?.isBought ?: false

              )
            )
          }

        }
        val episodeIndex = viewModel.uiState.value?.episodeId?.episodeIndex ?: 0
        analytics.log { AnalyticsEvent.PlayerPauseClick(bookId = viewModel.bookId ?: "", episode = episodeIndex) }
        viewModel.controls.pause()
        checkFeedbackContentHint()
        setGlowFeedbackContent(true)
      }

      // Play hides the recommendation card. With an active unlock price and no premium, play opens
      // the buy sheet instead of starting audio. Otherwise the analytics source records whether
      // the tap came from the mini player.
      R.id.audio_play_button -> {
        showRecommendationBook(false)
        if (viewModel.activeUnlockCrystalPrice.value != null
          && viewModel.isPremium.value != true
        ) {
          handleEpisodeUnlock(true)
        } else {
          val source = if (player.isMiniPlayer()) "miniplayer" else "player"
          viewModel.setAnalyticSource(source)
          viewModel.controls.play()
        }
        setGlowFeedbackContent(false)
      }
    }
  }

  /**
   * Refreshes the rewards menu state first, then the claim snackbar anchored to it.
   */
  internal fun updateGifts(
    binding: FragmentAudioPlayerBinding,
    gift: GiftStatus,
  ) {
    updateGiftsState(binding, gift)
    updateGiftSnackbar(binding, gift)
  }

  /**
   * The click listener is replaced on every call. Both branches open the same rewards screen and
   * differ only in the ready flag logged, which is true when rewardMinutes > 0.
   */
  private fun updateGiftsState(binding: FragmentAudioPlayerBinding, gift: GiftStatus) {
    binding.menuAudioRewards.updateState(
      RewardState(
        progress = gift.progress,
        isReadyToCollectAnything = gift.rewardMinutes > 0,
        isClaimedAllGiftsToday = false,
      )
    )

    if (gift.rewardMinutes > 0) {
      binding.menuAudioRewards.setOnClickListener {
        analytics.log(AnalyticsEvent.GiftsProgressBarClicked(true, "player"))
        analytics.log(
          giftManager.reportGiftsOpened("player")
        )
        RewardsFragment.newInstance()
          .showSingle(childFragmentManager, "Rewards")
      }
    } else {
      binding.menuAudioRewards.setOnClickListener {
        analytics.log(AnalyticsEvent.GiftsProgressBarClicked(false, "player"))
        analytics.log(
          giftManager.reportGiftsOpened("player")
        )
        RewardsFragment.newInstance()
          .showSingle(childFragmentManager, "Rewards")
      }
    }
  }

  /**
   * The snackbar may show only when the rewards menu is visible, the view model reports the full
   * player, and the sheet is neither mini nor hidden; in every other case it is removed. With 0
   * reward minutes the method returns without touching the snackbar.
   */
  private fun updateGiftSnackbar(binding: FragmentAudioPlayerBinding, gift: GiftStatus) {
    val isFullPlayer = viewModel.fullPlayerUiState.value ?: false
    if (binding.menuAudioRewards.isVisible) {
      if (!isFullPlayer){
        hideClaimGiftSnackbar(binding)
        return
      }
      if (player.isMiniPlayer()) {
        hideClaimGiftSnackbar(binding)
        return
      }
      if (player.isHidden()){
        hideClaimGiftSnackbar(binding)
        return
      }

      // No reward minutes available
      if (gift.rewardMinutes == 0) {
        RewardState(
          isReadyToCollectAnything = false,
          isClaimedAllGiftsToday = true,
        )
        return
      }

      // Check if there are unclaimed gifts
      val lastIgnored = gift.ignoredGifts.maxOrNull() ?: -1
      val lastUnlocked = gift.unlockedGifts.maxOrNull() ?: -1
      if (lastIgnored < lastUnlocked) {
        // Show popup with gift amount
        showClaimGiftSnackbar(binding, gift.rewardMinutes)
      } else {
        // Hide popup if no unclaimed gifts
        hideClaimGiftSnackbar(binding)
      }
      RewardState(
        isReadyToCollectAnything = true,
        isClaimedAllGiftsToday = false,
      )
    } else {
      hideClaimGiftSnackbar(binding)
    }
  }

  /**
   * Posted so the menu has a layout before anchoring. Conditions are checked again when the
   * runnable runs, because the sheet may have collapsed or hidden in between.
   */
  private fun showClaimGiftSnackbar(binding: FragmentAudioPlayerBinding, rewardMinutes: Int) {
    binding.menuAudioRewards.post {
      val isFullPlayer = viewModel.fullPlayerUiState.value ?: false
      if (player.isMiniPlayer() || player.isHidden()){
        return@post
      }
      if (isFullPlayer and binding.menuAudioRewards.isVisible) {
        giftManager.reportSnackbarShownIfNecessary()

        // A snackbar already tagged "snackbar_<menu id>" is updated in place, so repeated calls
        // change its text instead of stacking new ones.
        val parentLayout = findSuitableParent(binding.menuAudioRewards)
        val snackbarView =
          parentLayout?.findViewWithTag<View>("snackbar_" + binding.menuAudioRewards.id)

        if (snackbarView != null) {
          val messageText = snackbarView.findViewById<TextView>(R.id.message_text)
          if (messageText != null) {
            messageText.text = requireContext().getString(R.string.text_get_plus_minutes, rewardMinutes)
            return@post
          }
        }


        // A new PointerSnackbar is created only when the anchor is attached and a parent exists.
        // It points UP from the rewards menu, with -18 as its last argument.
        if (binding.menuAudioRewards.isAttachedToWindow && parentLayout != null) {
          PointerSnackbar.make(
            binding.menuAudioRewards,
            binding.menuAudioRewards,
            requireContext().getString(R.string.text_get_plus_minutes, rewardMinutes),
            PointerSnackbar.PointerDirection.UP,
            (-18),
          ).show()
        }
      }
    }
  }

  /**
   * Removes the tagged snackbar view from its parent directly. The tag built here must match the
   * one looked up in showClaimGiftSnackbar.
   */
  private fun hideClaimGiftSnackbar(binding: FragmentAudioPlayerBinding) {
    val parentLayout = findSuitableParent(binding.menuAudioRewards)
    val snackbarView =
      parentLayout?.findViewWithTag<View>("snackbar_${binding.menuAudioRewards.id}")
    if (snackbarView != null) {
      parentLayout?.removeView(snackbarView)
    }
  }

  /**
   * Does nothing without a loaded book. The dialog is wrapped in a FragmentCommandEvent so that
   * the event's receiver supplies the FragmentManager to show it on.
   */
  internal fun showRecommendationsAfterBook() {
    val bookId = viewModel.book.value?.id ?: return
    EventBus.getDefault().post(
      FragmentCommandEvent { fm ->
        RecommendationAfterBookDialog
          .newInstance(bookId, showToast = false, isLastRead = false)
          .showSingle(fm, "RecommendationsAfterBook")

      }
    )
  }

  /**
   * Removes the gift snackbar whenever the fragment pauses, so it does not stay attached to the
   * layout while another screen is in front.
   */
  override fun onPause() {
    binding?.let {
      hideClaimGiftSnackbar(it)
    }
    super.onPause()
  }

  /**
   * Pairs with the register call in onCreate; without it EventBus would keep delivering events to
   * a destroyed fragment.
   */
  override fun onDestroy() {
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Dropping the binding lets the old view hierarchy be released. The fragment itself can
    // outlive its view.
    binding = null
  }

  /**
   * Called with BottomSheetBehavior states. Only EXPANDED counts as the full player. animate is
   * the inverse of isFullPlayer: EXPANDED shows without animation and COLLAPSED with it. Other
   * states such as dragging or settling only update the view model.
   */
  fun onSheetStateChanged(newState: Int) {
    val isFullPlayer = newState == BottomSheetBehavior.STATE_EXPANDED
    viewModel.updateStateFullPlayer(isFullPlayer)
    when (newState) {
      BottomSheetBehavior.STATE_EXPANDED -> {
        player.show("player", animate = !isFullPlayer)
      }

      BottomSheetBehavior.STATE_COLLAPSED -> {
        player.show("miniplayer", animate = !isFullPlayer)
      }
    }
    // Showing the full player is when the voice hint may appear and when ad-load monitoring starts
    // for "player".
    if (isFullPlayer) {
      checkSwitchVoicesHint()
      adLoadMonitor.startMonitor("player")
    }
  }

  /**
   * Visible only when the book has voices and the network flag is true; a missing book or an
   * unknown network state both count as false.
   */
  private fun updateSwitchVoicesVisibility(b: FragmentAudioPlayerBinding) {
    val book = viewModel.book.value
    val isSwitchVoicesAvailable = book?.hasVoices ?: false
    val isNetworkAvailable = viewModel.networkConnected.value == true
    b.audioPlayerSwitchVoicesButton.isVisible = isSwitchVoicesAvailable && isNetworkAvailable
  }

  /**
   * isShown and the full-player flag are read before suspending. withResumed then runs the check
   * only once the fragment is resumed. The hint is shown while its shown flag in localStorage is
   * still false, the voice button is fully visible and the full player is on screen. Otherwise a
   * hint that was showing is dismissed.
   */
  private fun checkSwitchVoicesHint() {
    val binding = binding ?: return

    val isOnboardingShown = hintSwitchVoices?.isShown ?: false
    val isPlayerOnScreen = viewModel.fullPlayerUiState.value == true
    lifecycleScope.launch {
      withResumed {
        if (!localStorage.audioPlayerSwitchVoicesHintShown
          && binding.audioPlayerSwitchVoicesButton
            .let { it.isVisible && !it.isInvisible } == true &&
          isPlayerOnScreen
        ) {
          hintSwitchVoices?.show()
        } else if (isOnboardingShown) {
          hintSwitchVoices?.dismiss()
        }
      }
    }
  }

  /**
   * Shown on each pause until its onShown callback sets the stored flag; every attempt to show it
   * also logs the "viewed" event.
   */
  private fun checkFeedbackContentHint() {
    lifecycleScope.launch {
      withResumed {
        if (!localStorage.audioFullPlayerFeedbackContentHintShown) {
          reportEvent(analytics, "Popup_Leave_Feedback_Viewed")
          hintFeedbackContent?.show()
        } else {
          hintFeedbackContent?.dismiss()
        }
      }
    }
  }

  /**
   * The hint is anchored to the voice button. onShown stores the flag that makes
   * checkSwitchVoicesHint skip it afterwards.
   */
  private fun createSwitchVoiceHint(playerView: FragmentAudioPlayerBinding): FlingHintSnackbar {
    return FlingHintSnackbar.make(
      view = playerView.root,
      colorScheme = FlingHintSnackbar.ColorScheme.Purple,
      text = getString(R.string.player_screen_snack_switch_voices),
    ).apply {
      anchorView = playerView.audioPlayerSwitchVoicesButton
      onShown {
        localStorage.audioPlayerSwitchVoicesHintShown = true
      }
    }
  }

  /**
   * Same pattern for the feedback button: once it has been shown, the stored flag suppresses it on
   * later pauses.
   */
  private fun createFeedbackContentHint(playerView: FragmentAudioPlayerBinding): FlingHintSnackbar {
    return requireContext().createFeedbackContentHintSnackbar(playerView.root).apply {
      anchorView = playerView.audioPlayerFeedbackContentButton
      onShown {
        localStorage.audioFullPlayerFeedbackContentHintShown = true
      }
    }
  }

  /**
   * Fills the recommendation card for a book with audio. Tapping the title opens the
   * recommendation, or the current book if none is loaded.
   */
  private fun updateRecommendationBook(
    b: FragmentAudioPlayerBinding,
    book: BookWithBookmark
  ) {
    b.playerRecommendationBook.apply {
      bookTitle.setOnClickListener {
        openBook(bookId = viewModel.recommendationBook.value?.id ?: viewModel.bookId)
      }
      bookTitle.setContent {
        TitleWithIcon(
          title = book.title,
          icon = R.drawable.arrow_25,
          fontRes = requireContext().getAttrFont(com.valdarix.fling.core.ui.R.attr.font_700),
          iconSize = androidx.compose.ui.unit.Dp(20f),
          color = Color(requireContext().getAttrColor(R.attr.contentMainPrimary)),
        )
      }

      // Cards shorter than the minimum, including the -1 unmeasured height, use the compact form.
      // For example, a card measured at 240dp hides the cover, the info block and the badge, and
      // 300dp shows them.
      if (recommendationLayoutHeight < RECOMMENDATION_BOOK_LAYOUT_MIN_HEIGHT_IN_DP) {
        ivBookRecommendation.isVisible = false
        containerInfoBook.isVisible = false
        bookNewBadge.isVisible = false
      } else {
        ivBookRecommendation.isVisible = true
        containerInfoBook.isVisible = true
        ivBookRecommendation.loadImage(book.imageRef)
        bookRating.text = book.rating.toString()
        bookViews.text = book.viewCount.formatShortForm()
        spicinessLevel.setActiveCountSpicy(book.spiceLevel)
        bookNewBadge.isVisible = book.isBookNew
      }
    }
  }

  /**
   * The card and the cover image share one slot; showing one hides the other.
   */
  private fun showRecommendationBook(isShow: Boolean){
    binding?.playerRecommendationBook?.root?.isVisible = isShow
    binding?.playerAudioImageContainer?.isVisible = !isShow
  }

  /**
   * isVisible is the full-player flag; the view model gets it, and the balance widget is updated
   * from the bought flag.
   */
  private fun updateUiBuyBook(
    b: FragmentAudioPlayerBinding,
    isBought: Boolean,
    isVisible: Boolean,
  ) {
    viewModel.updatePlayerState(isVisible)
    changeVisibilityBalance(b, isBought)
  }

  /**
   * The free-balance widget is shown only for books not bought; GONE frees its space.
   */
  private fun changeVisibilityBalance(b: FragmentAudioPlayerBinding, isBought: Boolean) {
    if (!isBought) {
      b.freeBalanceFragmentContainerView.visibility = View.VISIBLE
    } else {
      b.freeBalanceFragmentContainerView.visibility = View.GONE
    }
  }

  /**
   * Same buy sheet as handleEpisodeUnlock, except that the caller chooses the source and the book.
   */
  internal fun openDialogBuyBook(source: String, bookId: String?) {
    BuyBookBottomSheetDialog.newInstance(
      source,
      "player",
      "no_time_left",
      initPage = BuyBookPage.Start,
      wasDiscountEnabled = viewModel.isDiscount(),
      bookId = bookId
    ).showSingle(childFragmentManager, "BuyBookDialog")
  }

  /**
   * The Active label adds the remaining time on a second line, which is why the sleepTime observer
   * adjusts the line count.
   */
  private fun AudioPlaybackViewModel.SleepTimerState.toButtonText(): String {
    return when (this) {
      is AudioPlaybackViewModel.SleepTimerState.Idle -> getString(R.string.sleep_timer_button_title)

      is AudioPlaybackViewModel.SleepTimerState.Active -> "${getString(R.string.sleep_timer_button_title)}\n${remainingTimeMs.toTime()}"
    }
  }

  /**
   * Formats milliseconds as mm:ss, padding each part below 10. For example, 125000 becomes 125 s,
   * which gives minutes 2 and seconds 5, so "02:05". Minutes are not capped, so 6000000 gives
   * "100:00".
   */
  private fun Long.toTime(): String {
    val totalSeconds = this / 1000
    val minutes = totalSeconds / 60

    return buildString {
      if (minutes in 0..9) append("0$minutes") else append(minutes)
      append(":")
      val seconds = totalSeconds % 60
      if (seconds in 0..9) append("0$seconds") else append(seconds)
    }
  }

  /**
   * true fades the glow in over 700 ms with acceleration (highlighting the feedback button when it
   * starts), then fades it out over 700 ms and removes it from the layout. false only clears the
   * button's highlight.
   */
  private fun setGlowFeedbackContent(isPause: Boolean){
    if (isPause) {
      binding?.let {
        with(it.highlightAnimation){
          alpha = 0f
          isVisible = true

          animate()
            .alpha(1f)
            .setDuration(700)
            .setInterpolator(android.view.animation.AccelerateInterpolator())
            .withStartAction {
              changeColorsButtonFeedback(true)
            }
            .withEndAction {
              animate()
                .alpha(0f)
                .setDuration(700)
                .setInterpolator(android.view.animation.DecelerateInterpolator())
                .withEndAction {
                  isGone = true
                }
                .start()
            }
            .start()
        }
      }
    } else {
      changeColorsButtonFeedback(false)
    }
  }

  /**
   * Reports the open, navigates to the book page through navigateSafe, and then asks the view
   * model to close all dialogs. The id may be null when no book is loaded.
   */
  private fun openBook(bookId: String?) {
    viewModel.reportEventOpenBook(bookId)
    findNavController().navigateSafe(
      R.id.nav_book, bundleOf(
        "bookId" to bookId
      )
    )

    viewModel.closeAllDialog()
  }

  /**
   * Required by CloseableDialog: when open dialogs are closed automatically, the player collapses
   * to its minimized form.
   */
  override fun onAutoClose() {
    Log.d("PlayerState", "onAutoClose: isMini: ${player.isMiniPlayer()}")
    player.minimize()
  }

  /**
   * isActivated switches the feedback button's activated drawable and color state.
   */
  private fun changeColorsButtonFeedback(isPause : Boolean){
    binding?.audioPlayerFeedbackContentButton?.isActivated = isPause
  }
}
