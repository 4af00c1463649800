package com.miralio.shopify.utils

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miralio.shopify.R

object ViewUtils {

    /**
     * Calls onNextPage when the list is scrolled to within threshold rows of its end. It is called
     * once per list state: again only after the adapter reports new or changed items.
     */
    fun setOnNextPageListener(rv: RecyclerView, threshold: Int, onNextPage: () -> Unit) {
        var waiting = false
        rv.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { waiting = false }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { waiting = false }
        })
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                if (!waiting && manager.itemCount > 0 &&
                    manager.findLastVisibleItemPosition() >= manager.itemCount - threshold
                ) {
                    waiting = true
                    onNextPage()
                }
            }
        })
    }

    /** Adds a chip (a text with the selectable chip background) to group; the tap gets the chip. */
    fun addChip(group: ViewGroup, text: String?, selected: Boolean, onClick: (TextView) -> Unit) {
        val chip = TextView(group.context)
        val padding = (8 * group.resources.displayMetrics.density).toInt()
        chip.setPadding(2 * padding, padding, 2 * padding, padding)
        chip.setBackgroundResource(R.drawable.catalogue_chip)
        chip.setTextColor(group.context.getColor(R.color.black))
        chip.text = text
        chip.isSelected = selected
        chip.setOnClickListener { onClick(chip) }
        group.addView(chip)
    }
}
