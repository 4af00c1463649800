/*
 * Binds a nullable list of products to product cards through bindProduct, which this file defines
 * and HomeProductListAdapter reuses. Each card tap passes the bind-time index to a single
 * listener. Only the first variant of a product is read for its image and price.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miralio.shopify.databinding.AdapterProductBinding
import com.miralio.shopify.utils.decimal
import com.miralio.shopify.utils.getCurrencySymbol
import com.shopify.buy3.Storefront

/** Product cards of the product list. A null list shows nothing. */
class ProductListAdapter(
    private val context: FragmentActivity?,
    private var arrayList: ArrayList<Storefront.Product>?
) : RecyclerView.Adapter<ProductListAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterProductBinding) : RecyclerView.ViewHolder(binding.root)

    private var setOnItemClick: SetOnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(AdapterProductBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = arrayList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.bindProduct(arrayList?.get(position))
        holder.binding.root.setOnClickListener { setOnItemClick?.onItemClick(position) }
    }

    fun setOnItemClickListener(setOnItemClick: SetOnItemClick) {
        this.setOnItemClick = setOnItemClick
    }

    interface SetOnItemClick {
        fun onItemClick(position: Int)
    }
}

/**
 * Shows a product's title and its first variant's image and price (in the chosen currency, else
 * the shop's lowest price) on a product card.
 */
internal fun AdapterProductBinding.bindProduct(product: Storefront.Product?) {
    // Only the first variant is read. A product with no variants loads a null image.
    val variant = product?.variants?.edges?.firstOrNull()?.node
    name.text = product?.title
    // The first variant's first presentment price is used; failing that, the product's lowest
    // variant price; failing both, no text. Example: a presentment price of 12.5 in EUR shows
    // EUR's symbol followed by the decimal form of 12.5.
    price.text = (variant?.presentmentPrices?.edges?.firstOrNull()?.node?.price ?: product?.priceRange?.minVariantPrice)
        ?.let { it.currencyCode.toString().getCurrencySymbol() + it.amount.decimal() }
    Glide.with(image).load(variant?.image?.transformedSrc).into(image)
}
