/*
 * Shows one row per currency code and marks only the row whose index equals selectedPosition, on
 * both the code text and the check image. A tap passes the code's text and the row's position to
 * the listener. The adapter does not move the mark itself.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.miralio.shopify.databinding.AdapterCurrencyChangeBinding
import com.shopify.buy3.Storefront

/**
 * Lists currency codes and marks the row at the selected position.
 */
class CurrencyChangeAdapter(
    private val context: FragmentActivity,
    private var arrayList: java.util.ArrayList<Storefront.CurrencyCode>
) :
    RecyclerView.Adapter<CurrencyChangeAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterCurrencyChangeBinding) : RecyclerView.ViewHolder(binding.root)

    private var onItemClickListener: OnItemClickListener? = null
    /**
     * -1 matches no row, so nothing is marked until setSelectedPosition is called.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            AdapterCurrencyChangeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The enum's string form is both shown and passed to the listener.
        val currencyCode = arrayList[position].toString()
        holder.binding.currencyCode.text = currencyCode
        holder.binding.currencyCode.isSelected = position == selectedPosition
        holder.binding.checkImage.isSelected = position == selectedPosition
        // The position passed is the one captured at bind time.
        holder.binding.root.setOnClickListener {
            onItemClickListener?.onItemClick(currencyCode, position)
        }
    }

    /**
     * Only stores the index. Rows show the new mark when they are next bound, so rows already on
     * screen need a refresh to redraw.
     */
    fun setSelectedPosition(index: Int) {
        selectedPosition = index
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(currencyCode: String, position: Int)
    }
}
