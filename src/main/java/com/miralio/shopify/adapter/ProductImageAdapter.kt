/*
 * Loads each image URL of a nullable list into its own page. A null list gives no pages, and
 * nothing else is bound.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miralio.shopify.databinding.AdapterProductImageBinding

/** The product page's images, one page each. */
class ProductImageAdapter(
    private val context: FragmentActivity?,
    private var arrayList: ArrayList<String>?
) : RecyclerView.Adapter<ProductImageAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterProductImageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(AdapterProductImageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = arrayList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Glide is tied to the image view. A new load into a recycled view replaces the earlier
        // request on that view.
        Glide.with(holder.binding.image).load(arrayList?.get(position)).into(holder.binding.image)
    }
}
