/*
 * Shows a recommended book's category titles as a list of chips. setItems swaps in a new list and
 * redraws every row.
 */
package com.valdarix.fling.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valdarix.fling.databinding.ItemRecsCategoryBinding
import com.valdarix.fling.domain.data.BookCategory

/** The category chips of a recommended book. */
class RecsCategoriesAdapter : RecyclerView.Adapter<RecsCategoriesAdapter.Holder>() {

    class Holder(val binding: ItemRecsCategoryBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * The adapter keeps the given list reference and reads it on each bind.
     */
    private var items: List<BookCategory> = emptyList()

    fun setItems(items: List<BookCategory>) {
        this.items = items
        /**
         * This rebinds every visible row and plays no item animations, which is enough for a short
         * list that changes in full.
         */
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemRecsCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // RecyclerView passes positions in 0 until getItemCount(), so the index is within the
        // list.
        holder.binding.categoryName.text = items[position].title
    }
}
