/*
 * Turns a nullable list of tag sections into rows of chips, one chip per tag; a null list gives no
 * rows. A chip tap reports the tag, its section index and its index within the section. The chip's
 * look always comes from the tag's isSelected, never from the tap itself.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.miralio.shopify.databinding.AdapterFilterSectionBinding
import com.miralio.shopify.model.FilterModel
import com.miralio.shopify.model.TagsModel
import com.miralio.shopify.utils.ViewUtils

/** One row per tag section, its tags as chips. The listener flips the tag; the chip then shows it. */
class FilterSectionAdapter(
    private val context: FragmentActivity,
    private var arrayList: ArrayList<TagsModel>?
) : RecyclerView.Adapter<FilterSectionAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterFilterSectionBinding) : RecyclerView.ViewHolder(binding.root)

    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(AdapterFilterSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = arrayList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Removes chips left over from an earlier binding of this recycled row, so chips are not
        // added twice.
        holder.binding.chipGroup.removeAllViews()
        arrayList?.get(position)?.tags?.forEachIndexed { index, filterModel ->
            ViewUtils.addChip(holder.binding.chipGroup, filterModel.originalName, filterModel.isSelected) { chip ->
                onItemClickListener?.onItemClick(filterModel, position, index)
                chip.isSelected = filterModel.isSelected
            }
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(data: FilterModel, mainListPosition: Int, position: Int)
    }
}
