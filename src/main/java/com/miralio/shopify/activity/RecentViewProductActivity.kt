/*
 * Shows the products recently viewed, read from the local DatabaseHelper and refreshed by
 * pull-to-refresh. onCreate inflates the layout and builds the helpers, then initData creates the
 * adapter around the activity's own arrayList and loads it once. getRecentViewApi clears and
 * refills that same list object in place, then notifies the adapter, so the list handed to the
 * adapter must exist before any refill. Item taps index into that list to open
 * ProductDetailActivity, and refreshEmptyView switches the "no data" view after each reload.
 */
package com.miralio.shopify.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.adapter.RecentViewProductAdapter
import com.miralio.shopify.database_helper.DatabaseHelper
import com.miralio.shopify.databinding.ActivityRecentViewProductBinding
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.TinyDB

class RecentViewProductActivity : BaseActivity() {

    private var context: FragmentActivity? = null
    private var binding: ActivityRecentViewProductBinding? = null
    private var tinyDB: TinyDB? = null
    private var databaseHelper: DatabaseHelper? = null
    private var recentViewAdapter: RecentViewProductAdapter? = null
    /**
     * Shared by the adapter, the click handler and every reload; it is refilled in place rather
     * than replaced.
     */
    private var arrayList: java.util.ArrayList<ProductDetailModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecentViewProductBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        context = this@RecentViewProductActivity
        context?.let {
            tinyDB = TinyDB(it)
            databaseHelper = DatabaseHelper(it)
        }
        initData()
    }

    private fun initData() {
        binding?.let {
            context?.let {
            arrayList = ArrayList()
                // The adapter gets the list before it is filled; later reloads only change its
                // contents.
                recentViewAdapter = RecentViewProductAdapter(it, arrayList)
                binding?.recyclerView?.adapter = recentViewAdapter
                recentViewAdapter?.setOnItemClickListener(object : RecentViewProductAdapter.SetOnItemClick {
                    override fun onItemClick(position: Int) {
                        startActivity(
                            Intent(it, ProductDetailActivity::class.java).putExtra(
                                "model",
                                arrayList?.get(position)
                            )
                        )
                    }
                })

                binding?.backImage?.setOnClickListener {
                    onBackPressed()
                }

                binding?.swipeToRefresh?.setOnRefreshListener {
                    // Pull-to-refresh reruns the same synchronous reload as the first load.
                    getRecentViewApi()
                }
                getRecentViewApi()
            }
        }
    }


    private fun getRecentViewApi() {
        binding?.let {
            context?.let { c ->
                binding?.swipeToRefresh?.isRefreshing = true
                arrayList?.clear()
                arrayList?.addAll(DatabaseHelper(c).getRecentView(null, 15))
                binding?.swipeToRefresh?.isRefreshing = false
                refreshEmptyView()
                recentViewAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun refreshEmptyView() {
        binding?.let { b ->
            context?.let {
                // A null or empty list shows noDataFound; one or more rows hide it.
                if (arrayList?.takeIf { c -> c.size > 0 } != null) {
                    MethodMaster.hide(b.noDataFound)
                } else {
                    MethodMaster.show(b.noDataFound)
                }
            }
        }
    }
}
