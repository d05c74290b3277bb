/*
 * Shows a plain alert with the number of crystals a reward gave, reading the reward type back from
 * the arguments by its enum name.
 */
package com.valdarix.fling.ui.book

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.R
import com.valdarix.fling.domain.data.RewardType

/** Shows the crystals a reward gave. */
class CrystalRewardDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a stored name the type falls back to RewardType.None; a name that matches no
        // constant makes valueOf throw.
        val type = RewardType.valueOf(requireArguments().getString(KEY_TYPE) ?: RewardType.None.name)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.crystal_reward_title)
            .setMessage(getString(R.string.crystal_reward_text, type.crystals))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val KEY_TYPE = "type"

        fun newInstance(type: RewardType) = CrystalRewardDialog().apply { arguments = bundleOf(KEY_TYPE to type.name) }
    }
}
