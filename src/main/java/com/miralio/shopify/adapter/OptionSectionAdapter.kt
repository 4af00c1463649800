/*
 * Renders each product option as a named row of value chips, marking the value equal to the
 * option's selectedItem. Selection state lives in the OptionListModel objects. After a tap writes
 * the new value and index, notifyItemChanged rebinds that row so the marks move before the
 * listener runs.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.miralio.shopify.databinding.AdapterOptionSectionBinding
import com.miralio.shopify.model.OptionListModel
import com.miralio.shopify.utils.ViewUtils

/**
 * One row per product option, its values as chips. A tap selects the value in the model first
 * and then tells the listener, which only reads the selection.
 */
class OptionSectionAdapter(
    private val context: FragmentActivity?,
    private var arrayList: ArrayList<OptionListModel>?
) : RecyclerView.Adapter<OptionSectionAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterOptionSectionBinding) : RecyclerView.ViewHolder(binding.root)

    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(AdapterOptionSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = arrayList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = arrayList?.get(position) ?: return
        holder.binding.name.text = model.name
        // Chips are rebuilt on every bind, so the rebind after a tap replaces the old marks
        // instead of adding to them.
        holder.binding.chipGroup.removeAllViews()
        model.optionArrayList?.forEachIndexed { index, value ->
            ViewUtils.addChip(holder.binding.chipGroup, value, value == model.selectedItem) { _ ->
                model.selectedItem = value
                model.selectedPosition = index
                // Example: with values S, M and L and M selected, tapping L sets selectedItem to L
                // and selectedPosition to 2. The rebind then marks L and unmarks M.
                notifyItemChanged(position)
                onItemClickListener?.onItemClick(model, position, index)
            }
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(data: OptionListModel, mainListPosition: Int, position: Int)
    }
}
