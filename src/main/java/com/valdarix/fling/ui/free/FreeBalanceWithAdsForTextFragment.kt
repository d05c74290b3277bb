/*
 * Shows the reader's remaining free time as a bare TextView and lets a tap start a rewarded ad for
 * more time. The text follows timeBalanceManager's flow while the view is at least started. A tap
 * hands watchAdForTime the activity, the book id set through setBookId, the view and the click
 * action chosen by canClickAdsButtonUseCase. changeColor recolours the text to match the reader's
 * theme.
 */
package com.valdarix.fling.ui.free

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdarix.fling.MainActivity
import com.valdarix.fling.R
import com.valdarix.fling.domain.manager.FlingTimeBalanceManager
import com.valdarix.fling.domain.usecase.CanClickAdsButtonUseCase
import com.valdarix.fling.feature.ads.watchAdForTime
import com.valdarix.fling.utils.getAttrColor
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The reader's free time left, with a rewarded ad for more minutes on a tap. */
@AndroidEntryPoint(Fragment::class)
class FreeBalanceWithAdsForTextFragment : Hilt_FreeBalanceWithAdsForTextFragment() {
    @Inject
    lateinit var timeBalanceManager: FlingTimeBalanceManager

    @Inject
    lateinit var canClickAdsButtonUseCase: CanClickAdsButtonUseCase

    /**
     * Stays empty until setBookId is called; an ad started before then is requested with an empty
     * book id.
     */
    private var bookId = ""

    fun setBookId(bookId: String) {
        this.bookId = bookId
    }

    /**
     * Before the view exists, or after it is gone, the safe call skips the colour lookup and
     * nothing changes.
     */
    fun changeColor(isDarkTheme: Boolean) {
        (view as? TextView)?.setTextColor(
            requireContext().getAttrColor(if (isDarkTheme) R.attr.contentMainScreenReadingInverted else R.attr.contentMainScreenReading)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            setPadding(24, 12, 24, 12)
            setOnClickListener {
                (activity as? MainActivity)?.let {
                    watchAdForTime(
                        it, "reader_balance", "reader_balance", "reader",
                        canClickAdsButtonUseCase.resolveClickResponseAction(), bookId, this,
                    )
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection stops whenever the view drops below STARTED and restarts on return.
                // For example, 125 seconds shows as 2 minutes and 5 seconds.
                timeBalanceManager.timeBalanceFlow.collect { balance ->
                    (view as TextView).text = getString(R.string.reader_free_time_left, balance.seconds / 60, balance.seconds % 60)
                }
            }
        }
    }
}
