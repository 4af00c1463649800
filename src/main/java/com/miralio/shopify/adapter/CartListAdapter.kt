/*
 * Binds the caller's list of bag items to rows, one per item, reading image, title, options, price
 * and quantity from each ProductDetailModel. Taps on the row, on + and on - go to a single
 * listener, with the row's position at the moment of the tap. With no listener set, taps do
 * nothing. A new quantity shows only after the caller changes the model and the row is bound
 * again.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.miralio.shopify.databinding.AdapterCartBinding
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.utils.decimal
import com.miralio.shopify.utils.getCurrencySymbol

/**
 * Rows of the bag: image, title, chosen options, unit price and quantity with + and - buttons.
 * The caller changes the quantities; the adapter only reports the taps.
 */
class CartListAdapter(
    private val context: FragmentActivity,
    private val arrayList: ArrayList<ProductDetailModel>
) : RecyclerView.Adapter<CartListAdapter.ViewHolder>() {

    class ViewHolder(val binding: AdapterCartBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Null until setOnItemClickListener is called; all three kinds of tap go through it.
     */
    private var setOnItemClick: SetOnItemClick? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(AdapterCartBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemCount(): Int = arrayList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = arrayList[position]
        holder.binding.apply {
            // Glide is tied to the hosting activity, so image loads stop with that activity's
            // lifecycle.
            Glide.with(context).load(model.image).into(image)
            title.text = model.title
            options.text = model.optionsString
            // The text is the currency symbol followed by the decimal form of the unit price. A
            // missing price is shown as decimal("0").
            price.text = String.format("%s%s", getCurrencySymbol(model.currencyCode), decimal(model.price ?: "0"))
            quantity.text = model.quantity
            // The position is read at tap time, since rows shift when an item is removed.
            root.setOnClickListener { setOnItemClick?.onItemClick(holder.bindingAdapterPosition) }
            add.setOnClickListener { setOnItemClick?.onAddClick(holder.bindingAdapterPosition) }
            minus.setOnClickListener { setOnItemClick?.onMinusClick(holder.bindingAdapterPosition) }
        }
    }

    fun setOnItemClickListener(setOnItemClick: SetOnItemClick) {
        this.setOnItemClick = setOnItemClick
    }

    interface SetOnItemClick {
        fun onItemClick(position: Int)

        fun onAddClick(position: Int)

        fun onMinusClick(position: Int)
    }
}
