/*
 * Binds the same rows as RecentViewAdapter plus an options line: each ProductDetailModel in the
 * nullable list fills the name, the stored optionsString, the price and a Glide-loaded image. The
 * price text is the currency symbol followed by the price string's decimal() result. Taps report
 * the bound position to the SetOnItemClick set through setOnItemClickListener, and they are
 * ignored until one is set.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miralio.shopify.databinding.AdapterRecentViewProductBinding
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.utils.decimal
import com.miralio.shopify.utils.getCurrencySymbol

/** The recently viewed products: image, title, the variant's options and price. */
class RecentViewProductAdapter(
    private val context: FragmentActivity,
    private var arrayList: ArrayList<ProductDetailModel>?
) : RecyclerView.Adapter<RecentViewProductAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterRecentViewProductBinding) : RecyclerView.ViewHolder(binding.root)

    private var setOnItemClick: SetOnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(AdapterRecentViewProductBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * A null list counts as empty, so onBindViewHolder only runs for existing indexes.
     */
    override fun getItemCount(): Int = arrayList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = arrayList?.get(position)
        holder.binding.name.text = model?.title
        // The options line shows the stored text as it is; the options list itself is not read
        // here.
        holder.binding.options.text = model?.optionsString
        holder.binding.price.text = getCurrencySymbol(model?.currencyCode) + model?.price?.decimal()
        Glide.with(context).load(model?.image).into(holder.binding.image)
        holder.binding.root.setOnClickListener { setOnItemClick?.onItemClick(position) }
    }

    fun setOnItemClickListener(setOnItemClick: SetOnItemClick) {
        this.setOnItemClick = setOnItemClick
    }

    interface SetOnItemClick {
        fun onItemClick(position: Int)
    }
}
