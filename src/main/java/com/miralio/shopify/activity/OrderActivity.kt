/*
 * Pages through the signed-in customer's orders with a cursor. Each request asks for the orders
 * after orderCursor, appends them to arrayList, and records the last edge's cursor and whether
 * more remain. Scrolling near the end loads the next page while hasNextPage holds. The first load
 * and pull-to-refresh clear this state and start over. The spinner and empty view are reset after
 * every answer, every failure and a missing token.
 */
package com.miralio.shopify.activity

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.miralio.shopify.adapter.OrderAdapter
import com.miralio.shopify.databinding.ActivityOrderBinding
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.ViewUtils
import com.shopify.buy3.Storefront

/**
 * The signed-in customer's orders, a page at a time. A tap opens the order's status page in
 * WebViewActivity. Without a stored token the empty view shows.
 */
class OrderActivity : BaseActivity() {
    private var binding: ActivityOrderBinding? = null
    /**
     * Starts true so the first request is made. Afterwards it comes from the last answer's
     * pageInfo, and it is false when that is missing.
     */
    private var hasNextPage = true
    /**
     * Null asks for the first page; otherwise it holds the cursor of the last order received.
     */
    private var orderCursor: String? = null
    private var tinyDB: TinyDB? = null
    private var orderAdapter: OrderAdapter? = null
    /**
     * Shared with OrderAdapter, which reads it directly. Changes are therefore made on the UI
     * thread and followed by notifyDataSetChanged.
     */
    private val arrayList = ArrayList<Storefront.Order>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrderBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        tinyDB = TinyDB(this)
        initData()
    }

    private fun initData() {
        binding?.let { binding ->
            orderAdapter = OrderAdapter(this, arrayList)
            binding.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            binding.recyclerView.adapter = orderAdapter
            // A request is made only when the last answer reported another page, so reaching the
            // real end of the list makes no further calls.
            ViewUtils.setOnNextPageListener(binding.recyclerView, 10) {
                if (hasNextPage) {
                    getOrderListApi(false)
                }
            }
            orderAdapter?.setOnItemClickListener(object : OrderAdapter.SetOnItemClick {
                override fun onItemClick(position: Int) {
                    startActivity(
                        Intent(this@OrderActivity, WebViewActivity::class.java)
                            .putExtra("isFrom", "orderDetail")
                            .putExtra("url", arrayList[position].statusUrl)
                    )
                }
            })
            binding.backImage.setOnClickListener { onBackPressed() }
            binding.swipeToRefresh.setOnRefreshListener { getOrderListApi(true) }
            getOrderListApi(true)
        }
    }

    fun getOrderListApi(shouldClear: Boolean) {
        // A refresh starts again from the first page.
        if (shouldClear) {
            hasNextPage = true
            orderCursor = null
            arrayList.clear()
        }
        // A missing or empty token ends the call without a request. After a clearing call this
        // leaves the list empty, so the empty view shows.
        val token = tinyDB?.getString("token")?.takeIf { it.isNotEmpty() } ?: return refreshEmptyView()
        binding?.swipeToRefresh?.isRefreshing = true
        MasterApi(Query.orderListQuery(token, orderCursor), object : MasterApiInterface {
            override fun onSuccess(response: Storefront.QueryRoot, message: String?) {
                // The list is changed on the UI thread, where the adapter reads it.
                runOnUiThread {
                    response.customer?.orders?.let { orders ->
                        hasNextPage = orders.pageInfo?.hasNextPage ?: false
                        // For example, a page of orders A, B and C leaves orderCursor at C's
                        // cursor, so the next request continues after C.
                        orders.edges?.forEach { edge ->
                            orderCursor = edge.cursor
                            arrayList.add(edge.node)
                        }
                    }
                    orderAdapter?.notifyDataSetChanged()
                    refreshEmptyView()
                }
            }

            // A failure keeps the orders already loaded and only stops the spinner and updates the
            // empty view.
            override fun onFail(t: String?) {
                runOnUiThread { refreshEmptyView() }
            }
        })
    }

    private fun refreshEmptyView() {
        val binding = binding ?: return
        binding.swipeToRefresh.isRefreshing = false
        if (arrayList.isEmpty()) MethodMaster.show(binding.noDataFound) else MethodMaster.hide(binding.noDataFound)
    }
}
