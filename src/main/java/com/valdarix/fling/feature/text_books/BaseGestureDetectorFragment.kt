package com.valdarix.fling.feature.text_books

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.valdarix.fling.R

/**
 * A reading screen: a single tap on its text list (R.id.text_recycler) is passed to [textClick] with
 * the tap's height on the screen. Taps on the list's buttons are theirs.
 */
abstract class BaseGestureDetectorFragment<VB : ViewBinding> : HomePlayerNavFragment() {

    abstract fun textClick(y: Float)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.text_recycler) ?: return
        val detector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val row = list.findChildViewUnder(e.x, e.y)
                if (row == null || row.tag is TextSection) textClick(e.rawY)
                return false
            }
        })
        list.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                detector.onTouchEvent(e)
                return false
            }
        })
    }
}
