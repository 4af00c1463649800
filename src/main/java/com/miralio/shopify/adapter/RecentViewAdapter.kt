/*
 * Binds a nullable list of ProductDetailModel into rows that show an image loaded by Glide against
 * the hosting activity, the title, and a price. The price is the currency symbol followed by the
 * decimal-formatted price. A row tap passes its adapter position to the SetOnItemClick registered
 * through setOnItemClickListener, and taps do nothing until one is registered.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miralio.shopify.databinding.AdapterRecentViewBinding
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.utils.decimal
import com.miralio.shopify.utils.getCurrencySymbol

/**
 * Recently viewed products of the More tab: image, title and price. A null list shows nothing.
 */
class RecentViewAdapter(
    private val context: FragmentActivity,
    private var arrayList: java.util.ArrayList<ProductDetailModel>?
) :
    RecyclerView.Adapter<RecentViewAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterRecentViewBinding) : RecyclerView.ViewHolder(binding.root)

    private var setOnItemClick: SetOnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            AdapterRecentViewBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun getItemCount(): Int {
        return arrayList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount returns 0 for a null list, so binding only happens while it holds rows. A
        // missing price falls back to "0" before it is formatted.
        val model = arrayList?.get(position)
        holder.binding.title.text = model?.title
        holder.binding.price.text = String.format(
            "%s%s", getCurrencySymbol(model?.currencyCode), decimal(model?.price ?: "0")
        )
        Glide.with(context).load(model?.image).into(holder.binding.image)
        holder.binding.root.setOnClickListener {
            // position is the one captured when this row was bound, and it indexes arrayList as
            // the caller holds it.
            setOnItemClick?.onItemClick(position)
        }
    }

    fun setOnItemClickListener(setOnItemClick: SetOnItemClick) {
        this.setOnItemClick = setOnItemClick
    }

    interface SetOnItemClick {
        fun onItemClick(position: Int)
    }
}
