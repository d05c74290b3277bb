/*
 * Hosts the library's remove-all-downloads control. It collects the ViewModel's removing state
 * into a collector bound to the view, and runs removal when a confirm dialog in the child manager
 * reports "remove all". The binding lives only between onCreateView and onDestroyView.
 */
package com.valdarix.fling.feature.library.books.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdarix.fling.databinding.FragmentLibraryBooksCollectionBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint(Fragment::class)
class LibraryBooksCollectionFragment : Hilt_LibraryBooksCollectionFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so only code that runs while the view
     * exists may read it.
     */
    private var binding: FragmentLibraryBooksCollectionBinding? = null
    private val viewModel: LibraryBooksCollectionViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentLibraryBooksCollectionBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView has just set the binding, so it is non-null at this point.
        val collector = RemovingStateCollector(binding!!, this)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and begins again on
            // return, so updates are not rendered while the view is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.removingState.collect(collector) }
        }
        // Only results sent through this fragment's childFragmentManager arrive here. A missing
        // flag reads as false, so nothing is removed.
        childFragmentManager.setFragmentResultListener("ConfirmRemoveRequestKey", viewLifecycleOwner) { _, bundle ->
            if (bundle.getBoolean("RemoveTypeALlBookKey")) viewModel.removeAllDownloads()
        }
    }

    /**
     * Exposed so the host can log the click; the fragment itself never calls it.
     */
    fun reportEventOfflineRemoveClicked() = viewModel.reportEventOfflineRemoveClicked()

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so the view is not held once it is gone.
        binding = null
    }
}
