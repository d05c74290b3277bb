/*
 * Shows a bottom-sheet feedback form for one book. onCreate reads the launch arguments and asks
 * the view model to load and log the view. The view model's uiState then picks which of three
 * blocks is shown: loading, content or thanks. Text edits, tag taps and the send button go back to
 * the view model, which receives the stored episode, type and progress values on send. onCreate
 * must run before onCreateView, because the title and listeners depend on the parsed isLike.
 */
package com.valdarix.fling.feature.feedback_content.ui

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdarix.fling.R
import com.valdarix.fling.databinding.DialogFeedbackContentBinding
import com.valdarix.fling.feature.auto_close_dialogs.CloseableDialog
import com.valdarix.fling.utils.KeyboardTriggerBehavior
import com.valdarix.fling.utils.applyStatusBarsMargin
import com.valdarix.fling.utils.getAttrColor
import com.valdarix.fling.utils.getAttrFont
import com.valdarix.fling.widget.CustomFlowRow
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class FeedbackContentBottomDialog : Hilt_FeedbackContentBottomDialog(), CloseableDialog {

    private val viewModel: FeedbackContentViewModel by viewModels()

    private var binding: DialogFeedbackContentBinding? = null

    /**
     * These defaults stay in place when arguments are absent or lack a key, so -1 and "unknown"
     * mark missing values.
     */
    private var bookId = "unknown"
    private var isLike = false
    private var episodeNumber = -1
    private var bookType = ""
    private var audioProgressSec = -1
    private var textProgressPercent = -1

    companion object {
        const val bookIdKey = "bookIdKey"
        const val isLikeKey = "isLikeKey"
        const val episodeNumberKey = "episodeNumberKey"
        const val bookTypeKey = "bookTypeKey"
        const val audioProgressKey = "audioProgressKey"
        const val textProgressKey = "textProgressKey"

        fun newInstance(
            bookId: String,
            isLike: Boolean,
            episodeNumber: Int,
            bookType: String,
            audioProgressSec: Int? = null,
            textProgressPercent: Int? = null
        ): FeedbackContentBottomDialog {
            return FeedbackContentBottomDialog().apply {
                // A null progress is stored as a null entry. Bundle.getInt returns its default for
                // a null entry, so audioProgressSec = null is read back in onCreate as -1.
                arguments = bundleOf(
                    bookIdKey to bookId,
                    isLikeKey to isLike,
                    episodeNumberKey to episodeNumber,
                    bookTypeKey to bookType,
                    audioProgressKey to audioProgressSec,
                    textProgressKey to textProgressPercent
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is built, which is why it is called here
        // rather than in onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.FeedbackDialogStyle)

        arguments?.let {
            bookId = it.getString(bookIdKey, bookId)
            isLike = it.getBoolean(isLikeKey, isLike)
            episodeNumber = it.getInt(episodeNumberKey, episodeNumber)
            bookType = it.getString(bookTypeKey, bookType)
            audioProgressSec = it.getInt(audioProgressKey, audioProgressSec)
            textProgressPercent = it.getInt(textProgressKey, textProgressPercent)
        }

        // Both calls sit in onCreate, so they run once per fragment instance, not again each time
        // the view is recreated.
        viewModel.loadBook(bookId, isLike)

        viewModel.reportEventViewed(isLike)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Forces the sheet fully open instead of the default partly collapsed peek. The safe cast
        // leaves other dialog types untouched.
        return super.onCreateDialog(savedInstanceState).apply {
            (this as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = DialogFeedbackContentBinding.inflate(inflater, container, false)
        // binding must be assigned before subscribeUi runs. That call is the first to read
        // keyboardTriggerBehavior, whose lazy initializer takes binding's content root.
        initUi(binding!!)
        subscribeUi(binding!!)
        binding!!.btnClose.applyStatusBarsMargin()
        return binding!!.root
    }

    private fun initUi(binding: DialogFeedbackContentBinding) {
        val title = if (isLike) {
            R.string.feedback_content_title_dialog_with_like
        } else {
            R.string.feedback_content_title_dialog_without_like
        }
        binding.blockContent.title.text = requireContext().getString(title)

        binding.btnClose.setOnClickListener {
            onCloseClicked()
        }

        binding.blockThanks.btnOk.setOnClickListener {
            onCloseClicked()
        }

        binding.blockContent.btnSendReview.setOnClickListener {
            sendReview()
        }

        setReviewChangeListener(binding)

        setScrollComment(binding)
    }

    /**
     * The lazy value is built once, on first access, and keeps the content root that existed at
     * that moment.
     */
    val keyboardTriggerBehavior: KeyboardTriggerBehavior by lazy {
        KeyboardTriggerBehavior(
            binding?.blockContent?.root
        )
    }

    private fun setScrollComment(binding: DialogFeedbackContentBinding) {
        // While the review field has focus, this stops the parent from intercepting touches so
        // drags scroll the field's own text. An ACTION_SCROLL event hands interception back and is
        // consumed. Returning false otherwise lets the EditText handle the event normally.
        binding.blockContent.etReview.setOnTouchListener { v, event ->
            if (binding.blockContent.etReview.hasFocus()) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }

    private fun subscribeUi(binding: DialogFeedbackContentBinding) {
        lifecycleScope.launch {
            // Collection stops when the fragment leaves RESUMED and starts again on resume, so
            // state is only rendered while the dialog is in the foreground.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.uiState.collect { state ->
                    when (state) {
                        is FeedbackContentUiState.Loading -> {
                            updateVisibleBlock(binding, isLoading = true)
                        }

                        is FeedbackContentUiState.Success -> {
                            updateVisibleBlock(binding, isSuccess = true)
                            // Each Success emission replaces the Compose content with the latest
                            // item list.
                            setFlowRow(binding.blockContent.flowRow, state.items)
                        }

                        is FeedbackContentUiState.Thanks -> {
                            updateVisibleBlock(binding, isThanks = true)
                        }
                    }
                }
            }
        }

        // Scroll the review block to the bottom when the keyboard opens
        keyboardTriggerBehavior.observe(viewLifecycleOwner) {
            when (it) {
                is KeyboardTriggerBehavior.KeyboardStatus.OPEN -> {
                    // This keeps the focused review field visible above the keyboard by scrolling
                    // to the bottom.
                    binding.blockContent.nestedSrollLayout.fullScroll(View.FOCUS_DOWN)
                }

                is KeyboardTriggerBehavior.KeyboardStatus.CLOSED -> {
                    // nothing
                }
            }
        }
    }

    /**
     * Callers set at most one flag. That flag's block is shown and the other two are hidden; with
     * no flag set, all three are hidden.
     */
    private fun updateVisibleBlock(
        binding: DialogFeedbackContentBinding,
        isLoading: Boolean = false,
        isSuccess: Boolean = false,
        isThanks: Boolean = false
    ) {
        binding.blockLoading.root.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.blockContent.root.visibility = if (isSuccess) View.VISIBLE else View.GONE
        binding.blockThanks.root.visibility = if (isThanks) View.VISIBLE else View.GONE
    }

    private fun setReviewChangeListener(binding: DialogFeedbackContentBinding) {
        binding.blockContent.etReview.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The whole current text is sent after every edit, so the view model always holds the
            // latest comment.
            override fun afterTextChanged(s: Editable?) {
                viewModel.updateComment(s.toString())
            }
        })
    }

    fun setFlowRow(
        composeView: ComposeView,
        listItemsFeedback: List<ItemFeedback>
    ) {
        // The font is resolved once per call, outside the composable, and then passed into the
        // flow row.
        val fontFamily = getAttrFont(requireContext(), com.valdarix.fling.core.ui.R.attr.font_400)
        composeView.setContent {
            CustomFlowRow(
                items = listItemsFeedback,
                backgroundColor = Color(getAttrColor(requireContext(), R.attr.bgButtonTagRadioButton)),
                contentColor = Color(getAttrColor(requireContext(), R.attr.contentButtonTagsRadioButton)),
                fontRes = fontFamily,
                onCheckedChange = ::clickItemFeedback
            )
        }
    }

    private fun onCloseClicked() {
        // The AllowingStateLoss variant lets the dialog close even after the host has saved its
        // state.
        dismissAllowingStateLoss()
    }

    private fun sendReview() {
        // bookId is not passed here. It was given to the view model earlier through loadBook in
        // onCreate.
        viewModel.sendReview(
            isLike = isLike,
            episodeNumber = episodeNumber,
            bookType = bookType,
            audioProgressSec = audioProgressSec,
            textProgressPercent = textProgressPercent
        )
    }

    private fun clickItemFeedback(itemFeedback: ItemFeedback) {
        viewModel.updateSelectedVariants(itemFeedback = itemFeedback)
    }

    override fun onAutoClose() {
        // Dismissal is skipped when the fragment is not attached to an activity.
        if (isAdded)  dismissAllowingStateLoss()
    }
}
