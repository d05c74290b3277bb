/*
 * Drives a RecyclerView list for a text book. Adapter position 0 holds a Compose button that
 * downloads the whole book, position 1 a Compose button that removes it, and each later position a
 * chapter row. Chapter rows draw their download, removal, reading-highlight and network-dependent
 * controls from state the adapter shares across all rows. Callers push playing info, reading
 * progress, book download state, downloaded size and connectivity through setters; each setter
 * stores the value and then either notifies specific rows, often with a payload string, or redraws
 * everything. onBindViewHolder sends payloads to narrow updates and everything else to bindFull,
 * resetting chapter holders first, and user actions leave through OnTextBookEpisodeClickListener.
 */
package com.valdarix.fling.feature.text_books

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.recyclerview.widget.RecyclerView
import com.valdarix.fling.R
import com.valdarix.fling.databinding.ListEmptyTextHeaderBinding
import com.valdarix.fling.databinding.ListItemBtnDownloadBookBinding
import com.valdarix.fling.databinding.ListItemBtnRemoveBookBinding
import com.valdarix.fling.databinding.ListItemTextBookChapterBinding
import com.valdarix.fling.domain.manager.SimpleState
import com.valdarix.fling.domain.usecase.EpisodeProgress
import com.valdarix.fling.feature.download.BookDownloadUiState
import com.valdarix.fling.feature.download.ChapterUiState
import com.valdarix.fling.feature.text_books.data.TextEpisodeUi
import com.valdarix.fling.utils.bytesToFormattedSize
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrDrawable
import com.valdarix.fling.utils.getAttrDrawableResId
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.widget.ButtonWithLoading

/**
 * Every row reports its clicks to onTextBookEpisodeClickListener, and isTextEpisodeLocked is
 * handed unchanged to each chapter bind.
 */
class TextEpisodesAdapter(
    val onTextBookEpisodeClickListener: OnTextBookEpisodeClickListener,
    var readerInverted: Boolean = false,
    var isTextEpisodeLocked: Boolean?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The view types double as fixed positions: getItemViewType returns BUTTON_DOWNLOAD_ALL_BOOK
     * for position 0 and BUTTON_REMOVE_ALL_BOOK for position 1, so those two constants must stay 0
     * and 1, while EPISODE only has to differ from both. The three payload strings tell the
     * payload overload of onBindViewHolder which narrow update to run.
     */
    companion object {
        const val EPISODE = 2
        const val BUTTON_DOWNLOAD_ALL_BOOK = 0
        const val BUTTON_REMOVE_ALL_BOOK = 1
        const val PAYLOAD_DOWNLOAD_BUTTON = "PAYLOAD_DOWNLOAD_BUTTON"
        const val PAYLOAD_REMOVE_BUTTON = "PAYLOAD_REMOVE_BUTTON"
        const val PAYLOAD_DOWNLOAD_STATE = "PAYLOAD_DOWNLOAD_STATE"
    }

    var i = 0

    private var playingInfo: SimpleState? = null
    /**
     * Starts as Idle with no chapters and no network, so until the first setBookDownloadState the
     * download-all button binds disabled and every chapter row gets a default ChapterUiState.
     */
    private var bookDownloadState: BookDownloadUiState = BookDownloadUiState.Idle(
        chapters = emptyList(),
        isNetworkConnected = false,
    )
    private var bookDownloadedSize: Long = 0
    private var episodeProgress: EpisodeProgress? = null
    /**
     * Per-chapter connectivity, kept apart from the isNetworkConnected inside the book state; a
     * chapter's download controls are enabled when the chapter is completed or this is true.
     */
    private var networkConnected = true

    init {
        // Rows are matched by position only; no item ids are reported to RecyclerView.
        setHasStableIds(false)
    }

    /**
     * Compares the new list with the previous one index by index (using !=) and redraws only
     * positions whose item differs; rows past the shorter list are inserted or removed.
     */
    var episodes: List<TextEpisodeUi> = emptyList()
        set(value) {
            val prevData = field
            field = value
            // Only the overlapping range is compared: replacing 5 items with 7 where only item 3
            // differs notifies row 3 changed, then rows 5 and 6 inserted.
            value.take(prevData.size).forEachIndexed { index, item ->
                if (item != prevData[index]) {
                    notifyItemChanged(index)
                }
            }
            if (value.size > prevData.size) notifyItemRangeInserted(prevData.size, value.size - prevData.size)
            if (value.size < prevData.size) notifyItemRangeRemoved(value.size, prevData.size - value.size)
        }

    fun changeMode(readerInverted: Boolean) {
        // Only stores the flag; nothing is redrawn here.
        this.readerInverted = readerInverted
    }

    fun getPlayingInfo(): SimpleState? {
        return playingInfo
    }

    /**
     * For the same current episode, only its row currentEpisode + 2 is redrawn (episode 3 redraws row
     * 5; a null state redraws row 2). A different episode redraws every row, because the highlight
     * moves and the full or empty seekbars of the rows before it change too.
     */
    fun setPlayingInfo(playingInfo: SimpleState?) {
        val prevInfo = this.playingInfo
        // Two nulls count as the same episode, but going from null to a state for episode 0 counts
        // as a change, because null is not equal to 0, so that case redraws every row.
        if (prevInfo?.currentEpisode == playingInfo?.currentEpisode) {
            this.playingInfo = playingInfo
            notifyItemChanged((playingInfo?.currentEpisode ?: 0) + 2)
        } else {
            this.playingInfo = playingInfo
            notifyDataSetChanged()
        }
    }

    fun getBookDownloadState(): BookDownloadUiState {
        return bookDownloadState
    }

    /**
     * Compares the old and new book states three ways: a change of state subtype, a change between
     * two Downloading values, and a change in chapter list length. The button rows get payload
     * notifies so their Compose content is updated in place, not rebound.
     */
    fun setBookDownloadState(bookDownloadState: BookDownloadUiState) {
        val prevDownloadState = this.bookDownloadState
        this.bookDownloadState = bookDownloadState
        // This when, the next one and the getter of chaptersDownloadState are expressions with no
        // else, so the compiler requires every BookDownloadUiState subtype to be listed; adding a
        // subtype means extending all three.
        val prevChapterStates = when (prevDownloadState) {
            is BookDownloadUiState.Deleting -> prevDownloadState.chapters
            is BookDownloadUiState.Downloaded -> prevDownloadState.chapters
            is BookDownloadUiState.Downloading -> prevDownloadState.chapters
            is BookDownloadUiState.Idle -> prevDownloadState.chapters
            is BookDownloadUiState.Partial -> prevDownloadState.chapters
        }
        val chapterStates = when (bookDownloadState) {
            is BookDownloadUiState.Deleting -> bookDownloadState.chapters
            is BookDownloadUiState.Downloaded -> bookDownloadState.chapters
            is BookDownloadUiState.Downloading -> bookDownloadState.chapters
            is BookDownloadUiState.Idle -> bookDownloadState.chapters
            is BookDownloadUiState.Partial -> bookDownloadState.chapters
        }
        val isChapterCountChanged = prevChapterStates.size != chapterStates.size
        // Any inequality between two Downloading values, for example bookProgress moving from 0.2
        // to 0.3, refreshes only the download-all button; a Downloading to Downloading step never
        // touches the remove-all button.
        val isDownloadingStateChanged =
            prevDownloadState is BookDownloadUiState.Downloading
                    && bookDownloadState is BookDownloadUiState.Downloading
                    && prevDownloadState != bookDownloadState
        // Compares runtime classes, so Idle to Partial counts as a change even with identical
        // chapters, while Partial to Partial with new chapter data does not.
        val isDownloadStateChanged = prevDownloadState::class != bookDownloadState::class
        if (isDownloadingStateChanged || isDownloadStateChanged) {
            notifyItemChanged(BUTTON_DOWNLOAD_ALL_BOOK, PAYLOAD_DOWNLOAD_BUTTON)
        }
        if (isDownloadStateChanged) {
            notifyItemChanged(BUTTON_REMOVE_ALL_BOOK, PAYLOAD_REMOVE_BUTTON)
        }
        // A different chapter count, say 10 to 12, or an empty new list redraws every row instead
        // of matching chapters by index.
        if (isChapterCountChanged || chapterStates.isEmpty()) {
            notifyDataSetChanged()
        } else {
            // Chapter state i belongs to adapter row i + 2, past the two button rows: chapter 0's
            // progress moving from 0.3 to 0.5 with the same contentId notifies row 2 with
            // PAYLOAD_DOWNLOAD_STATE, so only its download controls update.
            chapterStates.forEachIndexed { index, newChapterState ->
                val prevChapterState = prevChapterStates.getOrNull(index)
                // A chapter whose contentId differs at the same index is not notified here; only
                // entries describing the same content are compared field by field.
                if (
                    prevChapterState?.contentId == newChapterState.contentId
                    &&
                    (
                        prevChapterState.isDownloading != newChapterState.isDownloading
                        || prevChapterState.isCompleted != newChapterState.isCompleted
                        || prevChapterState.progress != newChapterState.progress
                        || prevChapterState.isRemoving != newChapterState.isRemoving
                    )
                ) {
                    notifyItemChanged(index + 2, PAYLOAD_DOWNLOAD_STATE)
                }
            }
        }
    }

    fun getBookDownloadedSize(): Long {
        return bookDownloadedSize
    }

    fun setBookDownloadedSize(size: Long) {
        // Skips the notify when the size is unchanged; the payload updates the Compose button in
        // place, and the size is formatted through bytesToFormattedSize only when that button
        // binds.
        if (bookDownloadedSize != size) {
            bookDownloadedSize = size
            notifyItemChanged(BUTTON_DOWNLOAD_ALL_BOOK, PAYLOAD_DOWNLOAD_BUTTON)
        }
    }

    fun getEpisodeProgress(): EpisodeProgress? {
        return episodeProgress
    }

    /**
     * For the same chapter, only its row chapterIndex + 2 is redrawn, and a null progress redraws row 2. A
     * different chapter redraws all rows, since both the old and the new current rows change
     * highlight.
     */
    fun setEpisodeProgress(episodeProgress: EpisodeProgress?) {
        val prevProgress = this.episodeProgress
        // As with playing info, going from null to chapter 0 counts as a change and redraws every
        // row.
        if (prevProgress?.chapterIndex == episodeProgress?.chapterIndex) {
            this.episodeProgress = episodeProgress
            notifyItemChanged((episodeProgress?.chapterIndex ?: 0) + 2)
        } else {
            this.episodeProgress = episodeProgress
            notifyDataSetChanged()
        }
    }

    fun getNetworkConnected(): Boolean {
        return networkConnected
    }

    fun setNetworkConnected(networkConnected: Boolean) {
        // Redraws every row because each chapter's tint, title color and download click listener
        // depend on this flag.
        this.networkConnected = networkConnected
        notifyDataSetChanged()
    }

    /**
     * Chapter states of whichever book state is stored; read during every chapter bind, whether
     * full or payload.
     */
    private val chaptersDownloadState: List<ChapterUiState>
        get() = when (val state = bookDownloadState) {
            is BookDownloadUiState.Deleting -> state.chapters
            is BookDownloadUiState.Downloaded -> state.chapters
            is BookDownloadUiState.Downloading -> state.chapters
            is BookDownloadUiState.Idle -> state.chapters
            is BookDownloadUiState.Partial -> state.chapters
        }

    override fun getItemViewType(position: Int): Int {
        // Only the position decides the type, so rows 0 and 1 are buttons whatever episodes holds
        // there, and rows 2 and up are chapters.
        return when (position) {
            BUTTON_DOWNLOAD_ALL_BOOK -> {
                BUTTON_DOWNLOAD_ALL_BOOK
            }

            BUTTON_REMOVE_ALL_BOOK -> {
                BUTTON_REMOVE_ALL_BOOK
            }

            else -> {
                EPISODE
            }
        }
    }

    override fun getItemCount(): Int {
        // The button rows are counted inside episodes.size: with 12 entries, rows 0 and 1 are
        // buttons and rows 2 to 11 are chapters, each reading episodes[position].
        return episodes.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        // The Compose buttons build their content once, in their holders' init blocks; later binds
        // only write their state values.
        return when (viewType) {
            BUTTON_DOWNLOAD_ALL_BOOK -> {
                EpisodesBtnDownloadAllBookViewHolder(
                    ListItemBtnDownloadBookBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false,
                    )
                )
            }

            BUTTON_REMOVE_ALL_BOOK -> {
                EpisodesBtnRemoveAllBookViewHolder(
                    ListItemBtnRemoveBookBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false,
                    )
                )
            }

            EPISODE -> {
                ViewHolder(
                    ListItemTextBookChapterBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false,
                    )
                )
            }

            else -> EmptyViewHolder(
                ListEmptyTextHeaderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false,
                ),
            )
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // Before a full bind the chapter holder drops any running animator and its download
        // bookkeeping and hides all four download controls, so updateDownloadState starts as if
        // the row had never been downloading.
        if (holder is ViewHolder) {
            holder.progressAnimator?.cancel()
            holder.progressAnimator = null
            holder.maxReachedProgress = 0
            holder.isCompletionAnimating = false
            holder.wasDownloadingState = false
            holder.binding.apply {
                chapterDownloadingButton.progress = 0
                chapterDownloadingButton.visibility = View.GONE
                chapterRemoveButton.visibility = View.GONE
                chapterRemovingButton.visibility = View.GONE
                chapterDownloadButton.visibility = View.GONE
            }
        }
        bindFull(holder, position)
    }

    /**
     * RecyclerView binds through this overload, with an empty payload list for a full bind. The
     * first matching branch wins, and each payload branch also checks the holder type, so a
     * payload reaching another kind of row falls through to a full bind.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        when {
            payloads.contains(PAYLOAD_DOWNLOAD_BUTTON)
                    && holder is EpisodesBtnDownloadAllBookViewHolder -> {
                // Copied to a local because the mutable property cannot be smart cast; the local
                // lets the Downloading checks below read isAllBookDownloading and bookProgress.
                val bookDownloadState = this.bookDownloadState
                val isDownloading = bookDownloadState is BookDownloadUiState.Downloading
                val isAllBookDownloading = bookDownloadState is BookDownloadUiState.Downloading
                        && bookDownloadState.isAllBookDownloading
                // The bar shows bookProgress only for a whole-book download; a single-chapter
                // Downloading state leaves progress null and loading off, yet the button stays
                // enabled.
                val progressValue = if (isAllBookDownloading) {
                    bookDownloadState.bookProgress
                } else {
                    null
                }
                // Enabled while any download runs, or in Idle or Partial when that state reports a
                // network; Downloaded and Deleting always disable it, and Partial with
                // isNetworkConnected false is disabled too.
                val isDownloadAllEnabled = isDownloading
                        || (bookDownloadState is BookDownloadUiState.Idle
                        && bookDownloadState.isNetworkConnected)
                        || (bookDownloadState is BookDownloadUiState.Partial
                        && bookDownloadState.isNetworkConnected)
                holder.bind(
                    isEnable = isDownloadAllEnabled,
                    isProgressMode = isAllBookDownloading,
                    progress = progressValue,
                    bookDownloadedFormattedSize = bookDownloadedSize.bytesToFormattedSize(),
                    bookDownloadState = bookDownloadState,
                    onTextBookEpisodeClickListener = onTextBookEpisodeClickListener,
                )
            }

            payloads.contains(PAYLOAD_REMOVE_BUTTON)
                    && holder is EpisodesBtnRemoveAllBookViewHolder -> {
                // Enabled only when something is on disk (Partial or Downloaded); Deleting
                // switches the button to its loading look.
                holder.bind(
                    isEnable = bookDownloadState is BookDownloadUiState.Partial
                            || bookDownloadState is BookDownloadUiState.Downloaded,
                    isProgressMode = bookDownloadState is BookDownloadUiState.Deleting,
                    onTextBookEpisodeClickListener = onTextBookEpisodeClickListener,
                )
            }

            payloads.contains(PAYLOAD_DOWNLOAD_STATE)
                    && holder is ViewHolder -> {
                // Same mapping as bindFull: the episode comes from episodes[position] and its
                // download state from chapter index position - 2, falling back to a default
                // ChapterUiState when the chapter list is shorter.
                val episode = episodes[position]
                val downloadState = chaptersDownloadState.getOrNull(
                    if (position > 1) {
                        position - 2
                    } else {
                        position
                    }
                ) ?: ChapterUiState()
                // This narrow update keeps the holder's animator, maxReachedProgress and
                // wasDownloadingState, so the bar keeps moving forward from where it is and a
                // downloading to completed step can trigger the fill animation.
                holder.updateDownloadState(
                    binding = holder.binding,
                    holder = holder,
                    episode = episode,
                    state = downloadState,
                    onTextBookEpisodeClickListener = onTextBookEpisodeClickListener,
                )
                // Must run after updateDownloadState: it reassigns the download button's click
                // listener, and its choice is the one that stays.
                holder.updateNetworkStateButtons(
                    binding = holder.binding,
                    episode = episode,
                    downloadState = downloadState,
                    enable = downloadState.isCompleted || networkConnected,
                    onTextBookEpisodeClickListener = onTextBookEpisodeClickListener,
                )
            }

            else -> {
                // Any other payload, or none: reset exactly as the two-argument overload does,
                // then do the full bind.
                if (holder is ViewHolder) {
                    holder.progressAnimator?.cancel()
                    holder.progressAnimator = null
                    holder.maxReachedProgress = 0
                    holder.isCompletionAnimating = false
                    holder.wasDownloadingState = false
                    holder.binding.apply {
                        chapterDownloadingButton.progress = 0
                        chapterDownloadingButton.visibility = View.GONE
                        chapterRemoveButton.visibility = View.GONE
                        chapterRemovingButton.visibility = View.GONE
                        chapterDownloadButton.visibility = View.GONE
                    }
                }
                bindFull(holder, position)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // A recycled chapter holder gives up its animator and download bookkeeping so the next
        // chapter bound into it does not inherit another row's progress; a holder running the
        // completion fill has been marked non-recyclable and is not recycled meanwhile.
        if (holder is ViewHolder) {
            holder.progressAnimator?.cancel()
            holder.progressAnimator = null
            holder.maxReachedProgress = 0
            holder.isCompletionAnimating = false
            holder.wasDownloadingState = false
            holder.binding.apply {
                chapterDownloadingButton.progress = 0
                chapterDownloadingButton.visibility = View.GONE
                chapterRemoveButton.visibility = View.GONE
                chapterRemovingButton.visibility = View.GONE
                chapterDownloadButton.visibility = View.GONE
            }
        }
    }

    private fun bindFull(holder: RecyclerView.ViewHolder, position: Int) {
        // Full bind for any row type from the current adapter state; the when has no else, so any
        // other view type gets nothing bound.
        when (getItemViewType(position)) {
            EPISODE -> {
                // Row 5 reads episodes[5] and chapter state 3; the network flag handed on is true
                // for a completed chapter even while offline.
                val episode = episodes[position]
                val downloadState = chaptersDownloadState.getOrNull(
                    if (position > 1) {
                        position - 2
                    } else {
                        position
                    }
                ) ?: ChapterUiState()
                (holder as ViewHolder).bind(
                    episode = episode,
                    onTextBookEpisodeClickListener = onTextBookEpisodeClickListener,
                    isTextEpisodeLocked = isTextEpisodeLocked,
                    playingState = playingInfo,
                    episodeProgress = episodeProgress,
                    downloadState = downloadState,
                    networkState = downloadState.isCompleted || networkConnected,
                )
            }

            // Same rules as the PAYLOAD_DOWNLOAD_BUTTON branch of the payload overload; the two
            // must be changed together or the button looks different after a full bind than after
            // a payload.
            BUTTON_DOWNLOAD_ALL_BOOK -> {
                val bookDownloadState = this.bookDownloadState
                val isDownloading = bookDownloadState is BookDownloadUiState.Downloading
                val isAllBookDownloading = bookDownloadState is BookDownloadUiState.Downloading
                        && bookDownloadState.isAllBookDownloading
                val progressValue = if (isAllBookDownloading) {
                    bookDownloadState.bookProgress
                } else {
                    null
                }
                val isDownloadAllEnabled = isDownloading
                        || (bookDownloadState is BookDownloadUiState.Idle
                        && bookDownloadState.isNetworkConnected)
                        || (bookDownloadState is BookDownloadUiState.Partial
                        && bookDownloadState.isNetworkConnected)
                (holder as EpisodesBtnDownloadAllBookViewHolder).bind(
                    isEnable = isDownloadAllEnabled,
                    isProgressMode = isAllBookDownloading,
                    progress = progressValue,
                    bookDownloadedFormattedSize = bookDownloadedSize.bytesToFormattedSize(),
                    bookDownloadState = bookDownloadState,
                    onTextBookEpisodeClickListener = onTextBookEpisodeClickListener,
                )
            }

            BUTTON_REMOVE_ALL_BOOK -> {
                (holder as EpisodesBtnRemoveAllBookViewHolder).bind(
                    isEnable = bookDownloadState is BookDownloadUiState.Partial
                            || bookDownloadState is BookDownloadUiState.Downloaded,
                    isProgressMode = bookDownloadState is BookDownloadUiState.Deleting,
                    onTextBookEpisodeClickListener = onTextBookEpisodeClickListener,
                )
            }
        }
    }

    class EmptyViewHolder(private val binding: ListEmptyTextHeaderBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Compose-backed remove-all button: setContent runs once in init and reads two mutableStateOf
     * values, so bind only writes state and Compose recomposes when a value changes.
     */
    class EpisodesBtnRemoveAllBookViewHolder(private val binding: ListItemBtnRemoveBookBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private val isEnableState = mutableStateOf(true)
        private val isProgressModeState = mutableStateOf(false)
        /**
         * Plain var read at click time, replaced on every bind; null before the first bind, so an
         * early click does nothing.
         */
        private var onClickAction: (() -> Unit)? = null

        init {
            binding.btnRemoveAllBook.setContent {
                // Remembered per holder, so the click callback keeps the same instance across recompositions
                val isEnable = isEnableState.value
                // Theme colors, icon and font are resolved from the root view's context on each
                // composition.
                val textColor = Color(binding.root.context.getAttrColor(R.attr.contentButtonTagsPrimaryBrand))
                val iconRes = binding.root.context.getAttrDrawableResId(R.attr.deleteEpisodeIcon)
                val colorBg = Color(binding.root.context.getAttrColor(R.attr.bgMainSecondary))
                val contentIconColor = Color(binding.root.context.getAttrColor(R.attr.bgMainSecondary))
                val colorContent = Color(binding.root.context.getAttrColor(R.attr.contentMainPrimary))
                val textColorDisabled = Color(binding.root.context.getAttrColor(R.attr.contentButtonTagsDisabled))
                val fontId = binding.root.context.getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400)
                val textSize = 15.sp
                val onClick: () -> Unit = remember(this@EpisodesBtnRemoveAllBookViewHolder) {
                    { onClickAction?.invoke() }
                }

                ButtonWithLoading(
                    onClick = onClick,
                    enabled = isEnable,
                    iconRes = iconRes,
                    isLoading = isProgressModeState.value,
                    defaultText = binding.root.context.getString(R.string.offline_mode_label_btn_remove_book),
                    actionText = binding.root.context.getString(R.string.offline_mode_label_btn_removing_book),
                    fontSize = textSize,
                    fontRes = fontId,
                    enabledTextColor = textColor,
                    enabledColor = colorBg,
                    indicatorColor = contentIconColor,
                    disabledColor = colorContent,
                    disabledTextColor = textColorDisabled,
                    paddingHorizontal = 15.dp,
                )
            }
        }

        fun bind(
            isEnable: Boolean,
            isProgressMode: Boolean,
            onTextBookEpisodeClickListener: OnTextBookEpisodeClickListener,
        ) {
            // Writing an unchanged value does not trigger recomposition; the new click action
            // forwards to removeAllBook.
            isEnableState.value = isEnable
            isProgressModeState.value = isProgressMode
            onClickAction = {
                onTextBookEpisodeClickListener.removeAllBook()
            }
        }

    }

    /**
     * Works like the remove-all holder, and also carries a nullable progress passed to
     * ButtonWithLoading unchanged and a label used as both its default and its action text.
     */
    class EpisodesBtnDownloadAllBookViewHolder(
        private val binding: ListItemBtnDownloadBookBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        private val isEnableState = mutableStateOf(true)
        private val isProgressModeState = mutableStateOf(false)
        private val progressState = mutableStateOf<Float?>(null)
        /**
         * Empty until the first bind fills it with the formatted book size.
         */
        private val textState = mutableStateOf("")
        private var onClickAction: (() -> Unit)? = null

        init {
            binding.btnDownloadAllBook.setContent {
                // Remembered per holder, so the click callback keeps the same instance across recompositions
                val isEnable = isEnableState.value
                val textColor = Color(binding.root.context.getAttrColor(R.attr.contentButtonTagsPrimary))
                val iconRes = binding.root.context.getAttrDrawableResId(R.attr.downloadEpisodeIcon)
                val colorBg = Color(binding.root.context.getAttrColor(R.attr.contentMainPrimary))
                val contentIconColor = Color(binding.root.context.getAttrColor(R.attr.bgMainSecondary))
                val colorContent = Color(binding.root.context.getAttrColor(R.attr.contentButtonTagsPrimary))
                val textColorDisabled = Color(binding.root.context.getAttrColor(R.attr.contentButtonTagsDisabled))
                val fontId = binding.root.context.getAttrFont(com.valdarix.fling.core.ui.R.attr.font_400)
                val textSize = 15.sp
                val onClick: () -> Unit = remember(this@EpisodesBtnDownloadAllBookViewHolder) {
                    { onClickAction?.invoke() }
                }
                ButtonWithLoading(
                    onClick = onClick,
                    enabled = isEnable,
                    iconRes = iconRes,
                    isLoading = isProgressModeState.value,
                    progress = progressState.value,
                    defaultText = textState.value,
                    actionText = textState.value,
                    fontSize = textSize,
                    fontRes = fontId,
                    enabledTextColor = textColor,
                    enabledColor = colorBg,
                    indicatorColor = contentIconColor,
                    disabledColor = colorContent,
                    disabledTextColor = textColorDisabled,
                    paddingHorizontal = 15.dp,
                )
            }
        }

        fun bind(
            isEnable: Boolean,
            isProgressMode: Boolean,
            progress: Float? = null,
            bookDownloadedFormattedSize: String,
            bookDownloadState: BookDownloadUiState,
            onTextBookEpisodeClickListener: OnTextBookEpisodeClickListener,
        ) {
            isEnableState.value = isEnable
            isProgressModeState.value = isProgressMode
            progressState.value = progress
            // The label is a string resource formatted with the size string the adapter computed
            // from bookDownloadedSize.
            textState.value = binding.root.context.getString(
                R.string.offline_mode_label_btn_download_with_book_size,
                bookDownloadedFormattedSize
            )
            // The action captures the book state given to this bind, so a click reports the state
            // as of the last bind, not the adapter's current one.
            onClickAction = {
                onTextBookEpisodeClickListener.downloadAllBook(bookDownloadState)
            }
        }

    }

    /**
     * Chapter row holder; its four public fields carry download-animation state between binds and
     * are reset by the adapter before every full bind and on recycle.
     */
    class ViewHolder(
        val binding: ListItemTextBookChapterBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Animator driving chapterDownloadingButton.progress; kept so a newer update or a reset
         * can cancel it.
         */
        var progressAnimator: ObjectAnimator? = null
        /**
         * Highest value this download has shown; a lower incoming progress never moves the bar
         * back.
         */
        var maxReachedProgress = 0
        /**
         * Whether the previous bind saw isDownloading; used to spot the downloading to completed
         * step.
         */
        var wasDownloadingState = false
        /**
         * True while the fill to 100 runs; the remove button is then left to the animator's end
         * callback.
         */
        var isCompletionAnimating = false

        /**
         * Sets static content and clicks, then runs three helpers in order: playing highlight,
         * download controls, then network-dependent colors and listeners, the last of which
         * overrides listeners set by the second.
         */
        fun bind(
            episode: TextEpisodeUi,
            onTextBookEpisodeClickListener: OnTextBookEpisodeClickListener,
            isTextEpisodeLocked: Boolean?,
            playingState: SimpleState?,
            episodeProgress: EpisodeProgress?,
            downloadState: ChapterUiState,
            networkState: Boolean,
        ) {
            Log.d(
                "TextAdapter",
                "update chapter: ${episode.id.episodeIndex}, downloadState: $downloadState"
            )
            // Set this episode title from model.
            binding.chapterTitle.setText(
                binding.root.context.getString(
                    R.string.text_episode_number,
                    episode.id.episodeIndex + 1
                )
            )

            binding.chapterSize.text = episode.contentSizeFormatted

            // The seekbar only displays progress: the touch listener returns true, consuming every
            // touch so it cannot be dragged.
            binding.chapterAudioSeekbar.setOnClickListener { }
            binding.chapterAudioSeekbar.setOnTouchListener { _, _ -> return@setOnTouchListener true }

            binding.episodeUnlockForAdsLabel.root.visibility = View.GONE
            isTextEpisodeLocked ?: episode.isLocked
            // Tapping the row opens the chapter at offset 0f, except on the row matching the
            // playing state's currentEpisode; that check holds whether or not playback is running.
            binding.itemParent.setOnClickListener {
                if (playingState != null && episode.id.episodeIndex == playingState.currentEpisode) {
                    return@setOnClickListener
                }
                onTextBookEpisodeClickListener.goToChapterClick(episode.id.episodeIndex, 0f, downloadState)
            }

            // Lock views are always hidden and the seekbar always shown here.
            binding.chapterLockedView.visibility = View.GONE
            binding.chapterUnlockButton.visibility = View.GONE
            binding.chapterAudioSeekbar.visibility = View.VISIBLE
            updatePlayingState(binding, episode, playingState, episodeProgress)
            updateDownloadState(binding, this, episode, downloadState, onTextBookEpisodeClickListener)
            updateNetworkStateButtons(binding, episode, downloadState, networkState, onTextBookEpisodeClickListener)
        }

        private fun bindUnlockFirst(
            listener: OnTextBookEpisodeClickListener,
            item: TextEpisodeUi,
            v: View,
        ) {
            listener.unlockEpisode(item.id)
        }

        private fun bindUnlockSecond(
            listener: OnTextBookEpisodeClickListener,
            item: TextEpisodeUi,
            v: View,
        ) {
            listener.unlockEpisode(item.id)
        }

        /**
         * Sets the four download controls from one ChapterUiState. It is called both after a full
         * reset and from the payload branch without one, so it reads holder fields to learn what
         * the previous bind saw.
         */
        fun updateDownloadState(
            binding: ListItemTextBookChapterBinding,
            holder: ViewHolder,
            episode: TextEpisodeUi,
            state: ChapterUiState,
            onTextBookEpisodeClickListener: OnTextBookEpisodeClickListener,
        ) {
            val downloadingButton = binding.chapterDownloadingButton
            val removingButton = binding.chapterRemovingButton

            // The plain download icon shows only when the chapter is not downloading, completed or
            // removing; isCanDownloading decides whether it can be tapped.
            binding.chapterDownloadButton.also { download ->
                download.visibility = if (state.isDownloading || state.isCompleted || state.isRemoving) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                download.setImageDrawable(download.context.getAttrDrawable(R.attr.downloadEpisodeIcon))
                download.tag = null
                download.isClickable = state.isCanDownloading
                download.isEnabled = state.isCanDownloading

                download.setOnClickListener {
                    onTextBookEpisodeClickListener.downloadEpisode(episode.id.episodeIndex)
                }
            }

            // Read before overwrite: the old value says whether the last bind saw a download
            // running.
            val wasDownloading = holder.wasDownloadingState
            holder.wasDownloadingState = state.isDownloading

            // After a full bind wasDownloading is false, so a chapter that is already completed
            // skips the fill and shows its remove button straight away.
            if (wasDownloading && state.isCompleted) {
                // A running animator is cancelled first: its listener must not clear the flags set
                // for this one.
                holder.progressAnimator?.cancel()
                holder.isCompletionAnimating = true
                // Stops RecyclerView from reusing this view while the fill to 100 runs. The end
                // callback, which also follows a cancel, restores it.
                holder.setIsRecyclable(false)

                // Fills from whatever the bar shows now to 100 in 300 ms; starting at 64 it covers
                // 36 points.
                val animator = ObjectAnimator.ofInt(
                    downloadingButton, "progress",
                    downloadingButton.progress, 100
                ).apply {
                    duration = 300
                    interpolator = LinearInterpolator()
                    addListener(object : AnimatorListenerAdapter() {
                        var isCancelled = false
                        // A cancelled Android animator calls onAnimationCancel and then
                        // onAnimationEnd, so recycling is restored either way, but only a natural
                        // finish swaps the bar for the remove button and clears the progress.
                        override fun onAnimationEnd(animation: Animator) {
                            holder.isCompletionAnimating = false
                            holder.setIsRecyclable(true)
                            if (!isCancelled) {
                                downloadingButton.visibility = View.GONE
                                binding.chapterRemoveButton.visibility = View.VISIBLE
                                holder.maxReachedProgress = 0
                                downloadingButton.progress = 0
                            }
                        }
                        override fun onAnimationCancel(animation: Animator) {
                            isCancelled = true
                            holder.isCompletionAnimating = false
                        }
                    })
                }
                animator.start()
                holder.progressAnimator = animator

                // Shown at once so the fill is visible; the remove button stays hidden until the
                // end callback.
                downloadingButton.visibility = View.VISIBLE
                binding.chapterRemoveButton.visibility = View.GONE

            } else {
                // Outside the completion case, the bar is visible only while downloading.
                downloadingButton.visibility = if (state.isDownloading) View.VISIBLE else View.GONE

                // Leaving the downloading state drops the animator and the high-water mark;
                // cancelling a running completion animator here also runs its end callback.
                if (!state.isDownloading) {
                    holder.progressAnimator?.cancel()
                    holder.progressAnimator = null
                    holder.maxReachedProgress = 0
                } else {
                    // First downloading bind at progress 0.0: target 0, floor 10, so the bar
                    // animates to 10 over 600 ms; a later bind at 0.07 yields 7, but
                    // maxReachedProgress keeps it at 10; at 0.42 it animates to 42 over 200 ms.
                    val targetProgress = (state.progress * 100).toInt()
                    val startProgress = if (!wasDownloading) 10 else 0
                    val newProgress = maxOf(targetProgress, maxOf(holder.maxReachedProgress, startProgress))

                    // When the bar already shows the value nothing restarts; otherwise the running
                    // animator is cancelled and a new one starts from the bar's current value, so
                    // updates never jump.
                    if (newProgress != downloadingButton.progress) {
                        holder.progressAnimator?.cancel()
                        holder.maxReachedProgress = newProgress

                        val animator = ObjectAnimator.ofInt(
                            downloadingButton, "progress",
                            downloadingButton.progress, newProgress
                        ).apply {
                            duration = if (!wasDownloading && targetProgress == 0) 600 else 200
                            interpolator = LinearInterpolator()
                        }
                        animator.start()
                        holder.progressAnimator = animator
                    } else {
                        holder.maxReachedProgress = newProgress
                    }
                }
            }

            removingButton.visibility = if (state.isRemoving) View.VISIBLE else View.GONE

            binding.chapterRemoveButton.also { remove ->
                if (!holder.isCompletionAnimating) {
                    remove.visibility = if (state.isCompleted && !state.isRemoving && !state.isDownloading) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    remove.setOnClickListener {
                        onTextBookEpisodeClickListener.removeEpisode(episode.id)
                    }
                }
            }
        }

        /**
         * While playing, the current row is the playing state's episode in the same book;
         * otherwise it is the row matching the saved reading progress's book and chapter.
         */
        private fun isCurrent(
            episode: TextEpisodeUi,
            state: SimpleState?,
            episodeProgress: EpisodeProgress?,
        ): Boolean {
            return if (state?.isPlaying == true) {
                state.bookId == episode.id.bookId && state.currentEpisode == episode.id.episodeIndex
            } else {
                episodeProgress?.bookId == episode.id.bookId
                    && episode.id.episodeIndex == episodeProgress.chapterIndex
            }
        }

        /**
         * The current row gets the highlight and the playing state's episodeProgress as a percent,
         * e.g. 0.37 gives 37, or 0 with no playing state. Other rows show 100 before the playing
         * state's currentEpisode and 0 otherwise, so with no playing state every other row shows
         * 0.
         */
        private fun updatePlayingState(
            binding: ListItemTextBookChapterBinding,
            episode: TextEpisodeUi,
            state: SimpleState?,
            episodeProgress: EpisodeProgress?,
        ) {
            if (isCurrent(episode, state, episodeProgress)) {
                binding.root.setBackgroundResource(R.drawable.bg_tiny_rounded_semiwhite)
                binding.chapterAudioSeekbar.progress =
                    (100 * (state?.episodeProgress ?: 0f)).toInt()
            } else {
                binding.root.background = null
                if (episode.id.episodeIndex < (state?.currentEpisode ?: -1)) {
                    binding.chapterAudioSeekbar.progress = 100
                } else {
                    binding.chapterAudioSeekbar.progress = 0
                }
            }
        }

        /**
         * Applies colors and listeners that depend on enable, which both callers pass as
         * isCompleted || networkConnected.
         */
        fun updateNetworkStateButtons(
            binding: ListItemTextBookChapterBinding,
            episode: TextEpisodeUi,
            downloadState: ChapterUiState,
            enable: Boolean,
            onTextBookEpisodeClickListener: OnTextBookEpisodeClickListener,
        ) {
            val context = binding.root.context

            val downloadButtonColor: Int

            // Download icon tint: primary when enabled, secondary otherwise.
            if (enable) {
                downloadButtonColor = R.attr.contentMainPrimary
            } else {
                downloadButtonColor = R.attr.contentMainSecondary
            }

            // The title stays primary for a completed chapter even when enable is false; only a
            // disabled chapter that is not completed turns secondary.
            val titleTextColor = if (downloadState.isCompleted) {
                context.getAttrColor(R.attr.contentMainPrimary)
            } else if (enable) {
                context.getAttrColor(R.attr.contentMainPrimary)
            } else {
                context.getAttrColor(R.attr.contentMainSecondary)
            }

            binding.chapterDownloadButton.imageTintList =
                ColorStateList.valueOf(binding.root.context.getAttrColor(downloadButtonColor))

            binding.chapterTitle.setTextColor(
                titleTextColor
            )

            binding.chapterRemoveButton.setOnClickListener {
                onTextBookEpisodeClickListener.removeEpisode(episode.id)
            }

            // Final say on the download button's click: an enabled chapter that is not yet
            // completed gets the downloadEpisode listener, and otherwise the listener is cleared,
            // so a tap starts no download.
            if (enable) {
                if (!downloadState.isCompleted) {
                    binding.chapterDownloadButton.setOnClickListener {
                        onTextBookEpisodeClickListener.downloadEpisode(episode.id.episodeIndex)
                    }
                } else {
                    binding.chapterDownloadButton.setOnClickListener(null)
                }
            } else {
                binding.chapterDownloadButton.setOnClickListener(null)
            }
        }

    }

}
