package com.valdarix.fling.ui.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.valdarix.fling.utils.loadImage

/** A journey image of a chapter over the whole screen; a tap closes it. A locked image is not shown. */
class FullScreenImageDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            if (!requireArguments().getBoolean("isLock")) loadImage(requireArguments().getString("imageId"))
            setOnClickListener { dismiss() }
        }

    companion object {
        fun newInstance(imageId: String, isLock: Boolean, chapterNumber: Int) = FullScreenImageDialog().apply {
            arguments = bundleOf("imageId" to imageId, "isLock" to isLock, "chapterNumber" to chapterNumber)
        }
    }
}
