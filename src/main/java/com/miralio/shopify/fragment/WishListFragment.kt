/*
 * Shows the wish list rows from DatabaseHelper in a bottom sheet whose inner adapter reads the
 * fragment's own arrayList. removeAt keeps the database, that list and the RecyclerView in step.
 * Moving an item to the bag first writes it to the cart table, then removes it like a plain
 * removal. The empty-state view follows the list after loading and after each removal, and the
 * registered listener is told of every dismissal.
 */
package com.miralio.shopify.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.miralio.shopify.database_helper.DatabaseHelper
import com.miralio.shopify.databinding.AdapterWishListBinding
import com.miralio.shopify.databinding.FragmentWishListBinding
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.utils.decimal
import com.miralio.shopify.utils.getCurrencySymbol

/**
 * Bottom sheet with the stored wish list. An item can be moved to the bag or removed; the
 * listener hears of the dismissal, since the bag may have changed.
 */
class WishListFragment : BottomSheetDialogFragment() {
    private var binding: FragmentWishListBinding? = null
    private var databaseHelper: DatabaseHelper? = null
    private var arrayList = ArrayList<ProductDetailModel>()
    private var listener: OnWishListDialogListener? = null

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle) = WishListFragment().apply { arguments = bundle }
    }

    interface OnWishListDialogListener {
        fun onDialogDismiss()
    }

    fun setOnItemClickListener(listener: OnWishListDialogListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentWishListBinding.inflate(inflater, container, false)
        databaseHelper = DatabaseHelper(requireContext())
        // The list is loaded once per view creation, on the calling thread; after that it changes
        // only through removeAt.
        arrayList = databaseHelper!!.getWishList()
        binding?.apply {
            recyclerView.adapter = WishListAdapter()
            close.setOnClickListener { dismiss() }
        }
        refreshEmptyView()
        return binding?.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs for every dismissal, including the close button's, after the framework has
        // handled it.
        listener?.onDialogDismiss()
    }

    private fun removeAt(position: Int) {
        // The row leaves the database first, by productId, then leaves the list. The adapter is
        // told of that single removal, so later rows shift up instead of all being rebound. A row
        // with a null productId is only dropped from the list.
        arrayList[position].productId?.let { databaseHelper?.deleteWishList(it) }
        arrayList.removeAt(position)
        binding?.recyclerView?.adapter?.notifyItemRemoved(position)
        refreshEmptyView()
    }

    private fun refreshEmptyView() {
        binding?.noDataFound?.visibility = if (arrayList.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class WishListAdapter : RecyclerView.Adapter<WishListAdapter.ViewHolder>() {
        inner class ViewHolder(val binding: AdapterWishListBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(AdapterWishListBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = arrayList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val model = arrayList[position]
            holder.binding.apply {
                Glide.with(this@WishListFragment).load(model.image).into(image)
                title.text = model.title
                price.text = String.format("%s%s", getCurrencySymbol(model.currencyCode), decimal(model.price ?: "0"))
                moveToBag.setOnClickListener {
                    // The position is read at click time rather than captured at bind time,
                    // because earlier removals shift the rows. The model must be written to the
                    // bag before removeAt drops it from arrayList.
                    databaseHelper?.cartDataInsertOrUpdate(arrayList[holder.bindingAdapterPosition])
                    removeAt(holder.bindingAdapterPosition)
                }
                remove.setOnClickListener { removeAt(holder.bindingAdapterPosition) }
            }
        }
    }
}
