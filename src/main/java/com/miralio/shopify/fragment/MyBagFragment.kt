/*
 * Shows the shopping bag stored in the local DatabaseHelper tables as a RecyclerView of
 * ProductDetailModel items. arrayList is the one list shared with CartListAdapter. getCartListApi
 * clears and refills that list from the database, so the adapter always sees the same instance.
 * The plus and minus handlers change the database row and the in-memory model together, then
 * recompute the total, which is read from the database. onResume reloads the list, the wishlist
 * count and the total each time the fragment is shown.
 */
package com.miralio.shopify.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.miralio.shopify.R
import com.miralio.shopify.activity.CheckoutActivity
import com.miralio.shopify.activity.ProductDetailActivity
import com.miralio.shopify.adapter.CartListAdapter
import com.miralio.shopify.database_helper.DatabaseHelper
import com.miralio.shopify.databinding.FragmentMyBagBinding
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.decimal
import com.miralio.shopify.utils.getCurrencySymbol

class MyBagFragment : Fragment() {
    private var context: FragmentActivity? = null
    private var databaseHelper: DatabaseHelper? = null
    private var cartAdapter: CartListAdapter? = null
    /**
     * Same instance handed to CartListAdapter; it is cleared and refilled rather than replaced so
     * the adapter keeps showing current items.
     */
    private var arrayList: ArrayList<ProductDetailModel>? = null
    private var tinyDB: TinyDB? = null

    private var binding: FragmentMyBagBinding? = null

    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle) =
            MyBagFragment().apply {
                // The caller's bundle is nested under the "bundle" key, which onCreate reads back.
                arguments = Bundle().apply {
                    putBundle("bundle", bundle)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            arguments?.getBundle("bundle")?.let { bundle ->
                if (bundle.containsKey("model")) {
                    bundle.getString("model")
                } else {
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentMyBagBinding.inflate(layoutInflater, container, false)
        context = activity
        tinyDB = TinyDB(context)
        // DatabaseHelper exists only when an activity is attached; otherwise every database call
        // below is skipped through safe calls.
        context?.let {
            databaseHelper = DatabaseHelper(it)
        }
        initData()
        return binding?.root
    }

    private fun initData() {
        binding?.let { binding ->
            context?.let { context ->
                arrayList = ArrayList()
                // The non-null assertion holds because arrayList was assigned on the line above.
                cartAdapter = CartListAdapter(context, arrayList!!)
                binding.recyclerView.apply {
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    adapter = cartAdapter
                }
                cartAdapter?.setOnItemClickListener(object : CartListAdapter.SetOnItemClick {
                    override fun onItemClick(position: Int) {
                        // Opens the detail screen with the tapped model passed as the "model"
                        // extra.
                        startActivity(
                            Intent(context, ProductDetailActivity::class.java).putExtra(
                                "model",
                                arrayList?.get(position)
                            )
                        )
                    }

                    override fun onAddClick(position: Int) {
                        if (arrayList != null && arrayList!![position] != null) {
                            arrayList?.get(position)?.let { model ->
                                databaseHelper?.updateQuantity(model, true)
                                // Quantity is kept as a string, so it is parsed, incremented and
                                // turned back into a string, e.g. "2" becomes "3".
                                model.quantity = (model.quantity?.toInt()?.plus(1)).toString()

                            }
                        }
                        cartAdapter?.notifyItemChanged(position)
                        // Runs after the database update because the total is read from the
                        // database, not from arrayList.
                        setBagPriceAndCount()

                    }

                    override fun onMinusClick(position: Int) {
                        if (arrayList != null && arrayList!![position] != null) {
                            arrayList?.get(position)?.let { model ->
                                if (model.quantity != null && model.quantity == "1") {
                                    model.variantId?.let { databaseHelper?.deleteCart(it) }
                                    arrayList?.removeAt(position)
                                    cartAdapter?.notifyItemRemoved(position)
                                    // Rebinds the rows from the removed position onward so their
                                    // views get their shifted positions.
                                    cartAdapter?.notifyItemRangeChanged(position, arrayList!!.size)
                                    // Reloads the list from the database, which also refreshes the
                                    // bag count and the empty view.
                                    getCartListApi()
                                } else {
                                    databaseHelper?.updateQuantity(model, false)
                                    // Decrement mirrors onAddClick, e.g. "3" becomes "2"; the row
                                    // stays in the list.
                                    model.quantity = (model.quantity?.toInt()?.minus(1)).toString()
                                    cartAdapter?.notifyItemChanged(position)
                                }

                            }
                        }
                        // Runs for both branches, after the database change it depends on.
                        setBagPriceAndCount()
                    }

                })

                binding.wishListLayout.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("isFrom", "myBag")
                    val dialogFragment = WishListFragment.newInstance(bundle)
                    dialogFragment.setOnItemClickListener(object : WishListFragment.OnWishListDialogListener {
                        // After the wishlist dialog closes, the list, wishlist count and total are
                        // all recomputed from the database.
                        override fun onDialogDismiss() {
                            getCartListApi()
                            setWishListCount()
                            setBagPriceAndCount()
                        }
                    })
                    dialogFragment.show(context.supportFragmentManager, null)
                }

                binding.checkout.setOnClickListener {

                    // Checkout gets the whole list, the item count as a string built from "" +
                    // size (e.g. "3"), and the total exactly as displayed, currency symbol
                    // included.
                    startActivity(
                        Intent(context, CheckoutActivity::class.java)
                            .putExtra("model", arrayList)
                            .putExtra(
                                "itemCount", ""
                                        + arrayList?.size
                            )
                            .putExtra("totalPrice", binding.total.text.toString())
                    )

                }
                binding.swipeToRefresh.setOnRefreshListener {
                    // Reloads from the database; getCartListApi also stops the refresh spinner.
                    getCartListApi()
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded before the total so the currency comes from the first item of the
        // fresh list.
        getCartListApi()
        setWishListCount()
        setBagPriceAndCount()
    }

    private fun setWishListCount() {
        binding?.let {
            // A count of 0 hides the wishlist entry; otherwise the count is queried again for the
            // label.
            if (databaseHelper?.getWishListCount() == 0L) {
                it.wishListLayout.visibility = View.GONE
            } else {
                it.wishListLayout.visibility = View.VISIBLE
                // Produces text such as "2 items", using the R.string.items word.
                it.wishListCount.text = String.format(
                    "%s %s",
                    databaseHelper?.getWishListCount().toString(),
                    resources.getString(R.string.items)
                )
            }

        }

    }

    private fun setBagPriceAndCount() {
        // Only the first item's currency code is used, and its symbol prefixes the whole total.
        var currency: String? = null
        binding?.let { binding ->
            arrayList?.let { arrayList ->
                if (arrayList.isNotEmpty()) {
                    arrayList[0]?.let { firstModel ->
                        firstModel.currencyCode?.let { currencyCode ->
                            currency = getCurrencySymbol(currencyCode)
                        }
                    }

                    // The total comes from the database query, not from summing arrayList, and is
                    // passed through decimal before display.
                    val totalBagPrice = databaseHelper?.getTotalBagPrice()
                    binding.total.text =
                        String.format("%s%s", currency, decimal(totalBagPrice.toString()))
                }
            }

        }
    }

    private fun getCartListApi() {
        binding?.let { binding ->
            context?.let { context ->
                arrayList?.clear()
                // A new DatabaseHelper is built for this read instead of using the databaseHelper
                // field.
                arrayList?.addAll(DatabaseHelper(context).getCartList())
                // Clears the spinner whether the reload came from a swipe or from another caller.
                binding.swipeToRefresh.isRefreshing = false
                cartAdapter?.notifyDataSetChanged()
                refreshEmptyView()
                // Produces text such as "3 item", using the R.string.item word.
                binding.bagCount.text = String.format(
                    "%s %s",
                    arrayList?.size.toString(),
                    resources.getString(R.string.item)
                )
            }
        }
    }


    private fun refreshEmptyView() {
        binding?.let { binding ->
            context?.let {
                // A null list counts as empty, so the empty view shows and bottomLayout is hidden.
                val hasItems = (arrayList?.size ?: 0) > 0
                if (hasItems) {
                    MethodMaster.hide(binding.noDataFound)
                    binding.bottomLayout.visibility = View.VISIBLE
                } else {
                    MethodMaster.show(binding.noDataFound)
                    binding.bottomLayout.visibility = View.GONE
                }

            }
        }
    }
}
