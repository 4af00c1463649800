/*
 * Binds the caller's order list to rows, one per Storefront order, and forwards row taps to a
 * single listener. Missing fields fall back: no processedAt gives empty date text, and no total
 * shows decimal("0") after the symbol.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.miralio.shopify.databinding.AdapterOrderBinding
import com.miralio.shopify.utils.decimal
import com.miralio.shopify.utils.getCurrencySymbol
import com.shopify.buy3.Storefront

/**
 * Order rows: the order name, the day it was processed and its total.
 */
class OrderAdapter(
    private val context: FragmentActivity,
    private val arrayList: ArrayList<Storefront.Order>
) : RecyclerView.Adapter<OrderAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterOrderBinding) : RecyclerView.ViewHolder(binding.root)

    private var setOnItemClick: SetOnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates from the activity passed in rather than from the parent's context.
        return ViewHolder(AdapterOrderBinding.inflate(LayoutInflater.from(context), parent, false))
    }

    override fun getItemCount(): Int = arrayList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = arrayList[position]
        holder.binding.apply {
            name.text = order.name
            // processedAt is an ISO date-time; the day is its first ten characters.
            date.text = order.processedAt?.take(10)
            total.text = String.format(
                "%s%s",
                getCurrencySymbol(order.totalPriceV2?.currencyCode?.toString()),
                decimal(order.totalPriceV2?.amount ?: "0")
            )
            // The position is read at tap time, so it follows rows that have moved since they were
            // bound.
            root.setOnClickListener { setOnItemClick?.onItemClick(holder.bindingAdapterPosition) }
        }
    }

    fun setOnItemClickListener(setOnItemClick: SetOnItemClick) {
        this.setOnItemClick = setOnItemClick
    }

    interface SetOnItemClick {
        fun onItemClick(position: Int)
    }
}
