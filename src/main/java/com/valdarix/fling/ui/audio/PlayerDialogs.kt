/*
 * Four dialog fragments and a small text fragment for the audio player. Each dialog builds an
 * AlertDialog in onCreateDialog from its arguments, or for the voice list from the activity's
 * shared AudioPlaybackViewModel, and packs the user's choice into a Bundle. The matching register
 * function in its companion unpacks that Bundle into typed callbacks. SwitchVoiceConfirmDialog
 * hands back its own arguments, so the Voice given to newInstance is the one the confirm callback
 * receives. FreeBalanceFragment keeps nothing but its TextView, which setData writes to while the
 * view exists.
 */
package com.valdarix.fling.ui.audio

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import com.valdarix.fling.R
import com.valdarix.fling.domain.data.TimeBalance

// The player's dialogs. Each answers through a fragment result under its own key, on the fragment manager it is shown
// on; the register functions listen there for the fragment that shows them.

private fun Fragment.listen(requestKey: String, onResult: (Bundle) -> Unit) =
    parentFragmentManager.setFragmentResultListener(requestKey, this) { _, bundle -> onResult(bundle) }

/** Picks the playback speed, ×100 (150 = 1.5x). */
class PlaySpeedDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Reads the current speed from the arguments. A value not in SPEEDS makes indexOf answer
        // -1, so no row starts checked.
        val current = requireArguments().getInt("speed")
        // Each label is the speed divided by 100 as a float: 50 shows "0.5x", 100 shows "1.0x" and
        // 125 shows "1.25x".
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.play_speed_title)
            .setSingleChoiceItems(SPEEDS.map { "${it / 100f}x" }.toTypedArray(), SPEEDS.indexOf(current)) { _, which ->
                setFragmentResult(KEY, bundleOf("speed" to SPEEDS[which]))
                // A single-choice list does not close itself when a row is picked, so the dialog
                // dismisses itself after answering.
                dismiss()
            }
            .create()
    }

    companion object {
        private const val KEY = "PlaySpeedDialog"
        /**
         * These are the allowed speeds in row order, so the index of a picked row maps straight
         * into this list.
         */
        val SPEEDS = listOf(50, 75, 100, 125, 150, 175, 200)

        fun newInstance(currentSpeedX100: Int, bookId: String?) =
            PlaySpeedDialog().apply { arguments = bundleOf("speed" to currentSpeedX100, "bookId" to bookId) }

        /**
         * Listens under the caller's requestKey and reads "speed" with getInt, which yields 0 if
         * the key is absent.
         */
        fun registerSpeedResultListener(fragment: Fragment, requestKey: String, onResult: (speedX100: Int) -> Unit) =
            fragment.listen(requestKey) { onResult(it.getInt("speed")) }
    }
}

/** Starts the sleep timer (minutes, or -1: the end of the chapter), or turns a running one off ([isReset]). */
class SleepTimerDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val reset = requireArguments().getBoolean("isReset")
        // The rows are the seven MINUTES entries, with -1 shown as the end-of-episode text. A
        // reset row is appended last only when isReset is set, so with reset on, index 7 is the
        // reset row.
        val labels = MINUTES.map { if (it == -1) getString(R.string.sleep_timer_end_of_episode) else getString(R.string.sleep_timer_minutes, it) } +
            listOfNotNull(getString(R.string.sleep_timer_reset).takeIf { reset })
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.sleep_timer_button_title)
            .setItems(labels.toTypedArray()) { _, which ->
                setFragmentResult(KEY, if (which < MINUTES.size) bundleOf("minutes" to MINUTES[which]) else bundleOf("reset" to true))
            }
            .create()
    }

    companion object {
        private const val KEY = "SleepTimerDialog"
        val MINUTES = listOf(5, 10, 15, 30, 45, 60, -1)

        fun newInstance(isReset: Boolean) = SleepTimerDialog().apply { arguments = bundleOf("isReset" to isReset) }

        /**
         * A bundle with "reset" set to true calls onReset. Any other bundle, including a minutes
         * bundle where getBoolean defaults to false, calls onActivate with its minutes.
         */
        fun registerSleepTimerResultListener(
            fragment: Fragment,
            requestKey: String,
            onActivate: (minutes: Int) -> Unit,
            onReset: () -> Unit,
        ) = fragment.listen(requestKey) { if (it.getBoolean("reset")) onReset() else onActivate(it.getInt("minutes")) }
    }
}

/** Picks one of the book's voices; cancelling answers null. */
class SwitchVoiceDialog : DialogFragment() {
    /**
     * The view model is scoped to the activity, so the voice list comes from the same instance the
     * player uses.
     */
    private val viewModel: AudioPlaybackViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val voices = viewModel.voices()
        // Picking a row answers with that Voice. Cancel answers with an empty Bundle, which the
        // listener reads as null.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.switch_voice_title)
            .setItems(voices.map { it.name }.toTypedArray()) { _, which -> setFragmentResult(KEY, bundleOf("voice" to voices[which])) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> setFragmentResult(KEY, Bundle()) }
            .create()
    }

    companion object {
        private const val KEY = "SwitchVoiceDialog"

        fun newInstance(bookId: String) = SwitchVoiceDialog().apply { arguments = bundleOf("bookId" to bookId) }

        /**
         * Unlike the speed and sleep listeners, this one registers under the dialog's own KEY
         * instead of a caller-given key.
         */
        fun registerVoiceSelectResultListener(fragment: Fragment, onResult: (Voice?) -> Unit) =
            fragment.listen(KEY) { onResult(BundleCompat.getSerializable(it, "voice", Voice::class.java)) }
    }
}

/** Confirms a voice change that deletes the book's downloads. */
class SwitchVoiceConfirmDialog : DialogFragment() {
    /**
     * OK answers with the arguments bundle itself, so the "voice" put in by newInstance reaches
     * the listener. Cancel sends no result.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.switch_voice_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ -> setFragmentResult(KEY, requireArguments()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

    companion object {
        private const val KEY = "SwitchVoiceConfirmDialog"

        fun newInstance(voice: Voice) = SwitchVoiceConfirmDialog().apply { arguments = bundleOf("voice" to voice) }

        // Calls onConfirm only when a Voice can be read from the bundle.
        fun registerSwitchVoiceConfirmListener(fragment: Fragment, onConfirm: (Voice) -> Unit) =
            fragment.listen(KEY) { bundle -> BundleCompat.getSerializable(bundle, "voice", Voice::class.java)?.let(onConfirm) }
    }
}

/** The free listening time left, shown under the player for books not bought. */
class FreeBalanceFragment : Fragment() {
    /**
     * Cleared in onDestroyView so the fragment does not hold a destroyed view. A setData call
     * before onCreateView or after onDestroyView changes nothing.
     */
    private var text: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setTextColor(0xFFDDDDDD.toInt()) }.also { text = it }

    override fun onDestroyView() {
        super.onDestroyView()
        text = null
    }

    fun setData(balance: TimeBalance) {
        // Negative balances show as 00:00. Minutes are not folded into hours, so 125 seconds shows
        // "02:05" and 6000 seconds shows "100:00".
        val seconds = balance.seconds.coerceAtLeast(0)
        text?.text = getString(R.string.free_balance_left, "%02d:%02d".format(seconds / 60, seconds % 60))
    }
}
