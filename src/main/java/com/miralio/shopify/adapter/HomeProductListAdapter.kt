/*
 * Shows product edges as cards by handing each edge's node to bindProduct, the same binder
 * ProductListAdapter uses. A null list gives no cards. A tap passes the row's index to the
 * listener.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.miralio.shopify.databinding.AdapterProductBinding
import com.shopify.buy3.Storefront

/** Product cards of search results (the similar products of the product page). */
class HomeProductListAdapter(
    private val context: FragmentActivity?,
    private var arrayList: ArrayList<Storefront.ProductEdge>?
) : RecyclerView.Adapter<HomeProductListAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterProductBinding) : RecyclerView.ViewHolder(binding.root)

    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(AdapterProductBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = arrayList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null node is passed on as it is, and bindProduct then leaves the title and price
        // empty.
        holder.binding.bindProduct(arrayList?.get(position)?.node)
        // The index is the one captured when the row was bound.
        holder.binding.root.setOnClickListener { onItemClickListener?.onItemClick(position) }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
