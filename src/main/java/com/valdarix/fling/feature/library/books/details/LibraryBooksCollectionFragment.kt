package com.valdarix.fling.feature.library.books.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.valdarix.fling.databinding.FragmentLibraryBooksCollectionBinding
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class LibraryBooksCollectionFragment : Hilt_LibraryBooksCollectionFragment() {
    private var binding: FragmentLibraryBooksCollectionBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentLibraryBooksCollectionBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
