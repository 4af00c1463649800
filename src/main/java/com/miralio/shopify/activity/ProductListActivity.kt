/*
 * Shows a paged list of Storefront products for one product type passed in the launching intent,
 * with tag filters and a sort choice that both restart the listing from the first page. onCreate
 * reads the intent extras, then initData builds the adapter, wires the scroll, refresh, filter and
 * sort controls, and sends the first request. Every request goes through getProductListApi, which
 * builds a query from productType, productCursor, shortingBy, filterString and the stored currency
 * code, then adds the returned products to arrayList, the list the adapter was given. The filter
 * dialog edits filterList as a draft and copies it into tempFilterList only on apply, while tag
 * groups are kept in TinyDB under "tagList" and "filterTagList".
 */
package com.miralio.shopify.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.miralio.shopify.R
import com.miralio.shopify.adapter.FilterSectionAdapter
import com.miralio.shopify.adapter.ProductListAdapter
import com.miralio.shopify.databinding.ActivityProductListBinding
import com.miralio.shopify.databinding.DialogFiltersBinding
import com.miralio.shopify.databinding.DialogShortingBinding
import com.miralio.shopify.model.FilterModel
import com.miralio.shopify.model.TagsModel
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TagsListInterface
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.ViewUtils
import com.miralio.shopify.utils.getProductTagListApi
import com.shopify.buy3.Storefront
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Screen state lives in nullable fields set up in onCreate, so methods check binding and context
 * before touching views.
 */
class ProductListActivity : BaseActivity() {
    /**
     * This is the list handed to ProductListAdapter in initData; after that it is only cleared and
     * added to, never reassigned.
     */
    @JvmField
    var arrayList: ArrayList<Storefront.Product>? = null
    /**
     * Holds the cursor of the last edge received and is passed to Query.productListQuery with the
     * next request; a refresh resets it to null.
     */
    var productCursor: String? = null
    private var binding: ActivityProductListBinding? = null
    private var title: String? = null
    private var context: FragmentActivity? = null
    var productAdapter: ProductListAdapter? = null
    private var productType: String? = null
    /**
     * The chosen sort label, read from string resources in onShortingClick. It is null until the
     * user picks one, and it is shown in the sort title when the sheet closes.
     */
    private var shortingBy: String? = null
    private var arrayListFilter: ArrayList<TagsModel>? = null
    /**
     * Stays null when no tag is applied, so the query gets null rather than an empty string.
     */
    private var filterString: StringBuilder? = null
    private var tinyDB: TinyDB? = null
    /**
     * Starts true and is then set from each response's pageInfo; the scroll listener asks for more
     * only while it is true.
     */
    var hasNextProductPage: Boolean = true
    private var filterSectionAdapter: FilterSectionAdapter? = null
    /**
     * filterList is the dialog's working selection of tag names; tempFilterList holds the last
     * applied selection and refills filterList each time the dialog opens, so closing without
     * apply drops any changes.
     */
    private var filterList: ArrayList<String>? = null
    private var tempFilterList: ArrayList<String>? = null

    /**
     * initMetaData must run before initData, because the first request returns at once when
     * productType is null and initData reads title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProductListBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        context = this
        tinyDB = TinyDB(context)
        initMetaData()
        initData()
    }

    private fun initData() {
        if (binding != null && context != null) {
            if (title != null) {
                binding!!.mainTitle.text = title
            }

            arrayList = ArrayList()
            filterList = ArrayList()
            tempFilterList = ArrayList()

            productAdapter = ProductListAdapter(context, arrayList)
            binding!!.recyclerView.adapter = productAdapter

            // Loads the next page when the list is scrolled near its end
            ViewUtils.setOnNextPageListener(binding!!.recyclerView, 10) {
                if (hasNextProductPage) {
                    getProductListApi(false)
                }
            }

            if (productAdapter != null) {
                // Opens the detail screen with the tapped product's id passed as a string.
                productAdapter!!.setOnItemClickListener(object : ProductListAdapter.SetOnItemClick {
                    override fun onItemClick(position: Int) {
                        startActivity(
                            Intent(context, ProductDetailActivity::class.java)
                                .putExtra("productId", arrayList?.get(position)?.id.toString())
                        )
                    }
                })
            }

            binding!!.filterLayout.setOnClickListener { view: View? -> showFilterDialog() }

            binding!!.shortingLayout.setOnClickListener { view: View? -> showShortingDialog() }

            binding!!.backImage.setOnClickListener { view: View? -> onBackPressed() }

            binding!!.swipeToRefresh.setOnRefreshListener { getProductListApi(true) }

            // The first load is sent as a refresh so paging starts from a null cursor.
            getProductListApi(true)

            // Tag groups are fetched from the server only when the stored "tagList" is present but
            // empty. Otherwise the stored list is used and also copied to "filterTagList", which
            // the filter dialog reads.
            val tagList = tinyDB?.getTagList<TagsModel>("tagList", TagsModel::class.java)
            if (tagList != null && tagList.isEmpty()) {
                getProductTagListApi(context!!, object : TagsListInterface {
                    override fun onSuccess(tagsModelArrayList: ArrayList<TagsModel>) {
                        tinyDB?.putTagList<TagsModel>("tagList", tagsModelArrayList)
                        arrayListFilter = tagsModelArrayList
                    }

                    override fun onFail(msg: String?) {
                        print(msg)
                    }
                })
            } else {
                arrayListFilter = tagList
                if (tagList != null) {
                    tinyDB?.putTagList<TagsModel>("filterTagList", tagList)
                }
            }
        }
    }

    /**
     * With isFromRefresh true, paging restarts: the next-page flag and cursor are reset and the
     * list is emptied when the response arrives. With false, loading continues from productCursor.
     * Nothing is sent while binding, context or productType is null.
     */
    private fun getProductListApi(isFromRefresh: Boolean) {
        if (binding == null || context == null || productType == null) return

        if (isFromRefresh) {
            hasNextProductPage = true
            this.productCursor = null
        }

        // The spinner shows for page loads as well as refreshes, and the empty view is hidden
        // until the outcome is known.
        binding!!.swipeToRefresh.isRefreshing = true
        binding!!.noDataFound.visibility = View.GONE

        val currencyCode = tinyDB?.currencyCode
        // With no stored currency code no request is sent and the spinner is turned off again.
        if (currencyCode.isNullOrEmpty()) {
            binding!!.swipeToRefresh.isRefreshing = false
            return refreshEmptyView()
        }

        // The filter is sent as its built string, or as null when nothing is applied.
        val query = Query.productListQuery(
            context, productType, productCursor,
            shortingBy, if (filterString != null) filterString.toString() else null,
            currencyCode
        )

        MasterApi(query, object : MasterApiInterface {
            override fun onSuccess(result: Storefront.QueryRoot, msg: String?) {
                // The result callback may come off the main thread, so the list, the adapter and
                // the views change on it. The list is cleared only when the response arrives, so
                // the old items stay visible while a refresh is in flight.
                runOnUiThread(Runnable {
                if (isFromRefresh) arrayList?.clear()
                if (result.products != null) {
                    // A response without pageInfo is treated as having more pages.
                    hasNextProductPage = result.products.pageInfo?.hasNextPage ?: true
                    if (result.products.edges != null) {
                        val products = JSONArray()
                        for (edge in result.products.edges) {
                            // The cursor is overwritten on every edge, so edges with cursors c1,
                            // c2 and c3 leave c3 for the next page.
                            productCursor = edge?.cursor
                            if (edge != null && edge.node != null) {
                                arrayList?.add(edge.node)
                            }
                            // Each product's title and lowest variant price are logged as JSON,
                            // and any exception here is caught inside the loop.
                            try {
                                val jsonObject = JSONObject()
                                jsonObject.put("Title", edge.node.title + "\n")
                                jsonObject.put(
                                    "Price",
                                    edge.node.priceRange.minVariantPrice.amount
                                )
                                products.put(jsonObject)
                                Timber.e("Response-->$jsonObject")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                // The adapter is notified of a full data change because a refresh replaces the list.
                    binding!!.swipeToRefresh.isRefreshing = false
                    refreshEmptyView()
                    productAdapter?.notifyDataSetChanged()
                })
            }

            // On failure the list stays as it was; the spinner stops and the empty view reflects
            // whatever items remain.
            override fun onFail(msg: String?) {
                runOnUiThread(Runnable {
                    binding!!.swipeToRefresh.isRefreshing = false
                    refreshEmptyView()
                })
            }
        })
    }

    private fun showFilterDialog() {
        val context = this.context ?: return

        // Built as a plain Dialog that fills the width and sits at the bottom of the screen with a
        // transparent window background.
        val dialog = Dialog(context)
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.dialog_filters, null)

        val filterBinding = DialogFiltersBinding.bind(view)
        dialog.setContentView(view)

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.attributes?.windowAnimations = R.style.PauseDialogAnimation
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setGravity(Gravity.BOTTOM)

        // Restores the tag groups and their selection flags from "filterTagList" into
        // arrayListFilter in place. A missing or empty saved list leaves arrayListFilter
        // unchanged.
        if (tinyDB != null) {
            val savedList = tinyDB!!.getTagList<TagsModel>(
                "filterTagList", TagsModel::class.java
            )
            if (savedList != null && !savedList.isEmpty()) {
                arrayListFilter?.clear()
                arrayListFilter?.addAll(savedList)
            }
        }

        // The draft selection starts as a copy of the last applied one.
        filterList?.clear()
        if (tempFilterList != null) {
            filterList?.addAll(tempFilterList!!)
        }
        setColorInFilterSection(filterBinding, filterList != null && !filterList!!.isEmpty())

        filterSectionAdapter = FilterSectionAdapter(context, arrayListFilter)
        filterBinding.recyclerViewOption.adapter = filterSectionAdapter
        setColorInFilterSection(filterBinding, filterList != null && !filterList!!.isEmpty())

        filterSectionAdapter?.setOnItemClickListener(object :
            FilterSectionAdapter.OnItemClickListener {
            // Flips the tapped option and adds or removes its originalName in the draft. Tapping
            // "red" twice adds it and then removes it. An option with a null originalName flips
            // only its flag.
            override fun onItemClick(data: FilterModel, mainListPosition: Int, position: Int) {
                if (arrayListFilter != null) {
                    data.isSelected = !data.isSelected
                    val originalName = data.originalName
                    if (originalName != null) {
                        if (filterList!!.contains(originalName)) {
                            filterList?.remove(originalName)
                        } else {
                            filterList?.add(originalName)
                        }
                    }
                }
                // Reset and apply look active only while the draft holds at least one tag.
                setColorInFilterSection(
                    filterBinding, filterList != null && !filterList!!.isEmpty()
                )
            }
        })

        // Reset clears the draft and every option's flag and repaints the list, but sends no
        // request; the applied filter stays in effect until apply is pressed.
        filterBinding.resetLayout.setOnClickListener { view: View? ->
            filterList?.clear()
            if (arrayListFilter != null) {
                for (tagsModel in arrayListFilter!!) {
                    val tags = tagsModel.tags
                    if (tags != null) {
                        for (filterModel in tags) {
                            filterModel.isSelected = false
                            val originalName = filterModel.originalName
                            if (filterModel.isSelected && originalName != null) {
                                filterList?.add(originalName)
                            }
                        }
                    }
                }
                filterSectionAdapter?.notifyDataSetChanged()
                setColorInFilterSection(filterBinding, false)
            }
        }

        // Apply copies the draft to tempFilterList, saves the current flags, rebuilds filterString
        // and reloads from the first page. An empty draft clears the filter instead.
        filterBinding.applyLayout.setOnClickListener { view: View? ->
            tempFilterList?.clear()
            if (filterList != null) tempFilterList?.addAll(filterList!!)
            if (arrayListFilter != null) {
                tinyDB?.putTagList<TagsModel>("filterTagList", arrayListFilter)
            }
            filterString = StringBuilder()
            if (filterList == null || filterList!!.isEmpty()) {
                dialog.dismiss()
                filterString = null
                if (arrayListFilter != null) {
                    tinyDB?.putTagList<TagsModel>("filterTagList", arrayListFilter)
                }
                getProductListApi(true)
            } else {
                // Builds a query like "tag:a OR tag:b"
                for (data in filterList!!) {
                    // Only the first tag goes in without " OR ", so a single selection ["x"] gives
                    // just "tag:x".
                    if (filterString != null && filterString!!.isEmpty()) {
                        filterString!!.append("tag:").append(data)
                    } else {
                        filterString!!.append(" OR ").append("tag:").append(data)
                    }
                }
                dialog.dismiss()
                getProductListApi(true)
            }
        }

        filterBinding.closeArrow.setOnClickListener { view: View? -> dialog.dismiss() }

        dialog.show()
    }

    /**
     * The layout's parent must supply FrameLayout.LayoutParams, or the cast throws
     * ClassCastException.
     */
    private fun setFilterDialogHeight(relativeLayout: RelativeLayout, height: Int) {
        val params = relativeLayout.layoutParams as FrameLayout.LayoutParams
        params.height = height
        relativeLayout.layoutParams = params
    }

    /**
     * True paints reset black and apply orange to mark them as active; false paints both in the
     * muted color.
     */
    private fun setColorInFilterSection(filterBinding: DialogFiltersBinding, color: Boolean) {
        val context = this.context ?: return

        if (color) {
            filterBinding.resetImage.setColorFilter(ContextCompat.getColor(context, R.color.black))
            filterBinding.resetTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
            filterBinding.applyImage.setColorFilter(ContextCompat.getColor(context, R.color.orange))
            filterBinding.applyTextView.setTextColor(ContextCompat.getColor(context, R.color.orange))
        } else {
            filterBinding.resetImage.setColorFilter(
                ContextCompat.getColor(context, R.color.color_adbddd)
            )
            filterBinding.resetTextView.setTextColor(
                ContextCompat.getColor(context, R.color.color_adbddd)
            )
            filterBinding.applyImage.setColorFilter(
                ContextCompat.getColor(context, R.color.color_adbddd)
            )
            filterBinding.applyTextView.setTextColor(
                ContextCompat.getColor(context, R.color.color_adbddd)
            )
        }
    }

    /**
     * Each of the four sort options dismisses the sheet and then passes its resource label to
     * onShortingClick.
     */
    private fun showShortingDialog() {
        val context = this.context ?: return

        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.dialog_shorting, null)

        val shortingBinding = DialogShortingBinding.bind(view)
        val bottomSheetDialog = BottomSheetDialog(this, R.style.BaseBottomSheetDialog)
        bottomSheetDialog.setContentView(view)

        shortingBinding.byName.setOnClickListener { view: View? ->
            bottomSheetDialog.dismiss()
            onShortingClick(resources.getString(R.string.by_name))
        }

        shortingBinding.byMostSelling.setOnClickListener { view: View? ->
            bottomSheetDialog.dismiss()
            onShortingClick(resources.getString(R.string.by_most_selling))
        }

        shortingBinding.byHighSelling.setOnClickListener { view: View? ->
            bottomSheetDialog.dismiss()
            onShortingClick(resources.getString(R.string.by_higher_price))
        }

        shortingBinding.byLowerSelling.setOnClickListener { view: View? ->
            bottomSheetDialog.dismiss()
            onShortingClick(resources.getString(R.string.by_lower_price))
        }

        shortingBinding.closeArrow.setOnClickListener { view: View? -> bottomSheetDialog.dismiss() }

        // The title changes on any dismiss, including the close arrow, but only after a sort has
        // been chosen at least once.
        bottomSheetDialog.setOnDismissListener {
            if (shortingBy != null) {
                binding?.shortingTitle?.text = shortingBy
            }
        }

        bottomSheetDialog.show()
    }

    /**
     * The label text itself is what getProductListApi passes on to Query.productListQuery as the
     * sort value, and the list reloads from the first page.
     */
    private fun onShortingClick(shortingName: String) {
        this.shortingBy = shortingName
        getProductListApi(true)
    }

    /**
     * The no-data view is shown exactly when arrayList is null or empty.
     */
    fun refreshEmptyView() {
        if (binding == null || context == null) return
        if (arrayList != null && !arrayList!!.isEmpty()) {
            MethodMaster.hide(binding!!.noDataFound)
        } else {
            MethodMaster.show(binding!!.noDataFound)
        }
    }

    /**
     * Reads the "productType" and "title" extras; a missing key leaves that field null, and with
     * no productType no product request is ever sent.
     */
    private fun initMetaData() {
        val bundle = intent?.extras
        if (bundle != null) {
            if (bundle.containsKey("productType")) {
                productType = bundle.getString("productType")
            }
        }
        if (bundle != null) {
            if (bundle.containsKey("title")) {
                title = bundle.getString("title")
            }
        }
    }
}
