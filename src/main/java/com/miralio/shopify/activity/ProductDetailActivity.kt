/*
 * Shows one store product from the Storefront API: it reads a product id, and optionally a passed
 * ProductDetailModel, from the intent extras. It builds one ProductDetailModel per variant and one
 * OptionListModel per product option, then fills the image, option and similar-product lists that
 * were handed to three RecyclerView adapters. The selected option values are joined into a comma
 * string and matched against each variant's optionsString to choose the shown price. That chosen
 * variant, selectedModel, is what the wishlist, recent-view and add-to-bag actions write through
 * DatabaseHelper. onCreate must set binding, context and tinyDB and read the extras before
 * initData starts the request, since the request returns early without a productId.
 */
package com.miralio.shopify.activity

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.PagerSnapHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.miralio.shopify.R
import com.miralio.shopify.adapter.HomeProductListAdapter
import com.miralio.shopify.adapter.OptionSectionAdapter
import com.miralio.shopify.adapter.ProductImageAdapter
import com.miralio.shopify.database_helper.DatabaseHelper
import com.miralio.shopify.databinding.ActivityProductDetailBinding
import com.miralio.shopify.databinding.DialogDescriptionBinding
import com.miralio.shopify.model.OptionListModel
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.model.ProductOptionModel
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.decimal
import com.miralio.shopify.utils.getCurrencySymbol
import com.miralio.shopify.utils.getCurrentDate
import com.miralio.shopify.utils.getScreenHeightWidth
import com.shopify.buy3.Storefront

/**
 * Needs a "productId" extra or a "model" extra carrying a ProductDetailModel; with neither, no
 * request is made and the screen stays unfilled.
 */
class ProductDetailActivity : BaseActivity() {

    /**
     * Nullable so that initData, the API callbacks and setPriceAndComparePrice can return early or
     * skip work when it is missing.
     */
    var binding: ActivityProductDetailBinding? = null
    private var context: FragmentActivity? = null
    private var tinyDB: TinyDB? = null

    var productImageAdapter: ProductImageAdapter? = null
    /**
     * Holds the variantId of the last variant passed to setPriceAndComparePrice.
     */
    private var selectedVariant: String? = null
    var optionSectionAdapter: OptionSectionAdapter? = null
    /**
     * Filled from the "model" extra; its productId replaces the "productId" extra, and its
     * selectedVariantPosition picks the variant shown first (0 when absent).
     */
    @JvmField
    var wishListModel: ProductDetailModel? = null
    var databaseHelper: DatabaseHelper? = null
    private var similarProductAdapter: HomeProductListAdapter? = null
    /**
     * Set from the product description when the detail request succeeds; the description dialog
     * shows it only when non-null.
     */
    @JvmField
    var descriptionStr: String? = null
    var arrayListProductImage: ArrayList<String>? = null
    /**
     * One entry per product variant, in the order the API returned them; indexes here are what
     * selectedVariantPosition refers to.
     */
    var arrayListProductDetail: ArrayList<ProductDetailModel>? = null
    /**
     * One entry per product option, in the product's option order, which is also the order
     * getSelectOptionString joins them in.
     */
    var arrayListOption: ArrayList<OptionListModel>? = null
    private var arrayListSimilarProduct: ArrayList<Storefront.ProductEdge>? = null
    private var selectedVariantPosition = 0

    private var productId: String? = null
    /**
     * The variant currently priced on screen, set only by setPriceAndComparePrice; while null,
     * wishlist insert, add-to-bag and the recent-view write store nothing.
     */
    private var selectedModel: ProductDetailModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProductDetailBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        context = this@ProductDetailActivity
        tinyDB = TinyDB(context!!)
        // Must run before initData, because callProductDetailApi needs productId to be set
        // already.
        initMetaData()
        initData()
    }

    private fun initData() {
        if (binding == null || context == null) {
            return
        }
        databaseHelper = DatabaseHelper(context!!)

        arrayListProductImage = ArrayList()
        arrayListProductDetail = ArrayList()
        arrayListOption = ArrayList()
        arrayListSimilarProduct = ArrayList()

        setImageHeight(binding!!.imageLayout, getScreenHeightWidth(this@ProductDetailActivity, 7).second.toInt())

        productImageAdapter = ProductImageAdapter(context, arrayListProductImage)
        binding!!.recyclerViewImage.adapter = productImageAdapter

        // Clearing the fling listener first matters because SnapHelper.attachToRecyclerView throws
        // if another OnFlingListener is already set; the PagerSnapHelper then snaps one image per
        // swipe.
        binding!!.indicator.attachToRecyclerView(binding!!.recyclerViewImage)
        binding!!.recyclerViewImage.onFlingListener = null
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(binding!!.recyclerViewImage)

        optionSectionAdapter = OptionSectionAdapter(context, arrayListOption)
        binding!!.recyclerViewOption.adapter = optionSectionAdapter
        // On each option tap, the current selections are joined again and variants are scanned for
        // an exact optionsString match; the first match becomes the displayed and stored variant.
        optionSectionAdapter?.setOnItemClickListener(object : OptionSectionAdapter.OnItemClickListener {
            override fun onItemClick(data: OptionListModel, mainListPosition: Int, position: Int) {
                val selectedOption = getSelectOptionString()
                arrayListProductDetail?.let {
                    var notFound = true
                    var arrayListPosition = 0
                    for (model in it) {
                        if (model.optionsString == selectedOption) {
                            // Records the match's index in arrayListProductDetail, e.g. the third
                            // variant gets 2.
                            model.selectedVariantPosition = arrayListPosition
                            setPriceAndComparePrice(model)
                            notFound = false
                            break
                        }
                        arrayListPosition++
                    }
                    // When no variant has this combination, the price text shows the not-available
                    // string and the compare price hides, but selectedModel still points at the
                    // variant priced before.
                    if (notFound) {
                        binding!!.originalPrice.text = resources.getString(R.string.not_available)
                        binding!!.comparePrice.visibility = View.GONE
                    }
                }
            }
        })

        similarProductAdapter = HomeProductListAdapter(context, arrayListSimilarProduct)
        binding!!.recyclerViewSimilar.adapter = similarProductAdapter

        similarProductAdapter?.setOnItemClickListener(object : HomeProductListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Opens another instance of this screen for the tapped similar product, passing
                // its node id as the "productId" extra.
                startActivity(
                    Intent(context, ProductDetailActivity::class.java)
                    .putExtra("productId", arrayListSimilarProduct?.get(position)?.node?.id.toString())
                )
            }

        })

        binding!!.backImage.setOnClickListener { onBackPressed() }
        callProductDetailApi()

        // The toggle checks the database, not the button state: an existing entry is deleted by
        // productId, otherwise the currently priced variant is inserted.
        binding!!.wishList.setOnClickListener {
            databaseHelper?.let { helper ->
                productId?.let { productId ->
                    if (helper.isWishList(productId)) {
                        binding!!.wishList.isSelected = false
                        databaseHelper?.deleteWishList(productId)
                    } else {
                        binding!!.wishList.isSelected = true
                        selectedModel?.let { model ->
                            databaseHelper?.insertWishListData(model)
                        }
                    }
                }
            }
        }

        // Both flags come from variants whose optionsString equals the current selection; the loop
        // does not break, so the last matching variant sets quantityPass, and only a
        // quantityAvailable of exactly 0 blocks the add.
        binding!!.addToCard.setOnClickListener {
            var outOfStockPass = false
            var quantityPass = false
            arrayListProductDetail?.let {
                for (model in it) {
                    // The null check keeps variants whose options were never parsed from matching.
                    if (model.optionsString != null && model.optionsString == getSelectOptionString()) {
                        outOfStockPass = true
                        quantityPass = model.quantityAvailable != 0
                    }
                }
            }
            // Stores selectedModel, the variant whose price is displayed, which option taps keep
            // in line with the selection string checked above.
            if (outOfStockPass && quantityPass) {
                selectedModel?.let {
                    val tempDataBase = DatabaseHelper(context!!)
                    tempDataBase.cartDataInsertOrUpdate(it)
                }
                MethodMaster.showAlert(
                    context,
                    resources.getString(R.string.add_to_bag),
                    resources.getString(R.string.product_added_to_your_bag),
                    false,
                    addToBagAlertListener()
                )
            } else {
                // Each option that has a selection and a non-empty value list goes back to the
                // default item and position captured from the initial variant when the list was
                // built.
                arrayListOption?.let{
                    for (model in it) {
                        if(model.selectedItem != null && model.optionArrayList != null && model.optionArrayList?.isEmpty() == false){
                            model.selectedItem = model.defaultSelectedItem
                            model.selectedPosition = model.defaultSelectedPosition
                        }
                    }
                    optionSectionAdapter?.notifyDataSetChanged()
                }
                // The variant of the reset options becomes the shown price and the one a later add stores.
                arrayListProductDetail?.firstOrNull { it.optionsString == getSelectOptionString() }?.let { setPriceAndComparePrice(it) }
                // The message defaults to the variant text and switches to the quantity text when
                // quantityPass stayed false.
                var message = resources.getString(R.string.selected_variant_not_available)
                if(quantityPass == false){
                    message = resources.getString(R.string.selected_product_quantity_not_available)
                }
                else if(outOfStockPass == false){
                    message = resources.getString(R.string.selected_variant_not_available)
                }
                MethodMaster.showAlert(
                    context,
                    resources.getString(R.string.not_available),
                    message,
                    false,
                    notAvailableAlertListener()
                )
            }
        }

        binding!!.descriptionBtn.setOnClickListener { showDescriptionDialog() }
    }

    private fun addToBagAlertListener(): MethodMaster.Companion.ListenerAlertDialog {
        return object : MethodMaster.Companion.ListenerAlertDialog {
            override fun onPositiveClick() {
            }
        }
    }

    private fun notAvailableAlertListener(): MethodMaster.Companion.ListenerAlertDialog {
        return object : MethodMaster.Companion.ListenerAlertDialog {
            override fun onPositiveClick() {
            }
        }
    }

    /**
     * The layout must already have RelativeLayout.LayoutParams, or the cast throws
     * ClassCastException.
     */
    private fun setImageHeight(rl: RelativeLayout, h: Int) {
        val params = rl.layoutParams as RelativeLayout.LayoutParams
        params.height = h
        rl.layoutParams = params
    }

    /**
     * rl must sit inside a CoordinatorLayout, or the cast throws ClassCastException.
     */
    private fun setDescriptionHeight(ll: CoordinatorLayout, rl: RelativeLayout, h: Int) {
        val params = rl.layoutParams as CoordinatorLayout.LayoutParams
        params.height = h
        rl.layoutParams = params
    }

    /**
     * Joins each option's selectedItem with commas, in list order and skipping nulls, e.g. Size
     * "M" and Color "Red" give "M,Red"; with no options or no selections it returns an empty
     * string. Matching works only while this order equals the order of each variant's
     * selectedOptions.
     */
    private fun getSelectOptionString(): String {
        val selectedOptionStr = StringBuilder()
        arrayListOption?.let {
            for (model in it) {
                if (model.selectedItem != null) {
                    if (selectedOptionStr.isNotEmpty()) {
                        selectedOptionStr.append(",")
                    }
                    selectedOptionStr.append(model.selectedItem)
                }
            }
        }
        return selectedOptionStr.toString()
    }

    private fun callProductDetailApi() {
        if (binding == null || context == null || productId == null) {
            return
        }
        // A missing or empty stored currency code ends the call before any loading dialog is shown
        // or request is sent.
        val currencyCode: String = tinyDB?.currencyCode?.takeIf { it.isNotEmpty() } ?: return
        val query = Query.productDetailQuery(productId!!, currencyCode)
        MasterApi(query, object : MasterApiInterface {
            // Created when the callback object is built, so the loading dialog appears before the
            // request starts; both callbacks dismiss it.
            private val dialog = MethodMaster.showLoading(context)
            override fun onSuccess(response: Storefront.QueryRoot, message: String?) {
                // The body runs on the UI thread because it updates views and the lists the
                // adapters display.
                runOnUiThread {
                    response.node?.let {
                        // The node returned for the product query is used as a Product; any other
                        // node type makes the cast throw.
                        val p = it as Storefront.Product
                        if (p.tags != null) {
                            // Similar products are searched by any of the product's tags, e.g.
                            // "tag:sport OR tag:new".
                            getSimilarProductListApi("tag:" + p.tags.joinToString(" OR tag:"))
                        }
                        binding?.let { b ->
                            b.name.text = p.title
                            descriptionStr = p.description
                            databaseHelper?.let { db ->
                                b.wishList.isSelected = db.isWishList(p.id.toString())
                            }
                        }

                        // Each variant edge adds one model with quantity "1", even when the edge's
                        // node is null, in which case only the title and viewDate get set.
                        p.variants?.edges?.forEach { e ->
                            val pd = ProductDetailModel()
                            pd.quantity = "1"
                            e?.node?.let { n ->
                                if(arrayListProductImage != null){
                                    pd.image = n.image?.transformedSrc
                                }
                                // The pager gets one image per variant that has one, so variants
                                // sharing an image show it several times.
                                n.image?.transformedSrc?.let { arrayListProductImage?.add(it) }
                                n.quantityAvailable?.let {
                                    pd.quantityAvailable = it
                                }
                                n.id?.let {
                                    pd.variantId = it.toString()
                                }
                                p.id?.let {
                                    pd.productId = it.toString()
                                }
                                // Uses the first presentment price; if indexing that list throws,
                                // for example on an empty edge list, the catch falls back to
                                // priceV2 and compareAtPriceV2.
                                try {
                                    n.presentmentPrices?.edges?.get(0)?.node?.price?.let { price ->
                                        price.amount?.takeIf{it.isNotBlank()}?.let{
                                            pd.price = it
                                        }
                                        price.currencyCode.toString().takeIf { it.isNotBlank() }?.let {
                                            pd.currencyCode = it
                                        }
                                    }
                                    n.presentmentPrices?.edges?.get(0)?.node?.compareAtPrice?.let {
                                        it.amount?.takeIf { it.isNotBlank() }?.let {
                                            pd.comparePrice = it
                                        }
                                    }
                                } catch (e: Exception) {
                                    n.priceV2?.let {
                                        it.amount?.takeIf{it.isNotBlank()}?.let{
                                            pd.price = it
                                        }
                                        it.currencyCode.toString().takeIf { it.isNotBlank() }?.let {
                                            pd.currencyCode = it
                                        }
                                    }
                                    n.compareAtPriceV2?.let {
                                        it.amount?.takeIf { it.isNotBlank() }?.let {
                                            pd.comparePrice = it
                                        }
                                    }
                                }

                                // The variant's option values are joined in API order, e.g.
                                // "M,Red", forming the key that option taps and add-to-bag compare
                                // against.
                                val pOptionArrayList = ArrayList<ProductOptionModel>()
                                val optionBuilder = StringBuilder()
                                for(item in n.selectedOptions){
                                    item?.let{
                                        val pModel = ProductOptionModel()
                                        item.name?.let{
                                            pModel.name = item.name
                                        }
                                        item.value?.let {
                                            pModel.value = item.value
                                            if (optionBuilder.isNotEmpty()) {
                                                optionBuilder.append(",")
                                            }
                                            optionBuilder.append(item.value)

                                        }
                                        pOptionArrayList.add(pModel)

                                    }
                                }
                                pd.options = pOptionArrayList
                                pd.optionsString = optionBuilder.toString()
                            }

                            pd.title = p.title
                            // The view date stamped here is what addRecentViewDataBase writes for
                            // an already-listed product.
                            pd.viewDate = getCurrentDate()
                            arrayListProductDetail?.add(pd)
                        }


                        // Preselect each option from the chosen variant, or its first value when no variants exist
                        p.options?.forEachIndexed { index, option ->
                            option?.values?.takeIf { it.isNotEmpty() }?.let{
                                val values = it as ArrayList<String>
                                arrayListProductDetail?.takeIf { it.isNotEmpty() }?.let { detailArrayList ->
                                    var selected = detailArrayList[wishListModel?.selectedVariantPosition?: 0].options?.get(index)?.value
                                    // The selected value and its index are passed twice: once as
                                    // the live selection and once as the default that the
                                    // add-to-bag reset restores; indexOf yields -1 if the value is
                                    // not listed.
                                    arrayListOption?.add(
                                        OptionListModel(
                                            option.name,
                                            values,
                                            selected,
                                            values.indexOf(selected),
                                            selected,
                                            values.indexOf(selected)
                                        )
                                    )
                                }?: run {
                                    // With no variants, the first value is preselected at position
                                    // 0 and no default is kept.
                                    arrayListOption?.add(
                                        OptionListModel(
                                            option.name,
                                            values,
                                            option.values[0],
                                            0,
                                            null,
                                            null
                                        )
                                    )

                                }

                            }

                        }
                    }
                    // Pricing the initial variant sets selectedModel, which addRecentViewDataBase
                    // on the next line depends on.
                    binding?.let { _ ->
                        arrayListProductDetail?.takeIf { it.isNotEmpty() }?.let{ detailArrayList ->
                            val selected = wishListModel?.selectedVariantPosition?: 0
                            setPriceAndComparePrice(detailArrayList[selected])
                            addRecentViewDataBase()
                        }
                    }
                    // The lists were filled in place, so the adapters are notified once the whole
                    // response has been parsed.
                    productImageAdapter?.notifyDataSetChanged()
                    optionSectionAdapter?.notifyDataSetChanged()
                    dialog.dismiss()
                }
            }

            override fun onFail(message: String?) {
                // On failure only the loading dialog is dismissed; the lists and views stay as
                // they were.
                runOnUiThread { dialog.dismiss() }
            }
        })
    }

    /**
     * An already-listed product only gets its view date updated from the selected variant;
     * otherwise the selected variant model is inserted.
     */
    internal fun addRecentViewDataBase() {
        databaseHelper?.let { helper ->
            productId?.let {productId ->
                if(helper.isAlreadyInRecentList(productId)){
                    selectedModel?.let{ model ->
                        model.viewDate?.let{ viewDate ->
                            databaseHelper?.updateRecentViewDate(productId, viewDate)
                        }
                    }
                }
                else{
                    selectedModel?.let{ model ->
                        databaseHelper?.insertRecentViewData(model)
                    }
                }
            }
        }
    }

    /**
     * Searches products with the given tag expression and appends every non-null result edge to
     * the similar-product list.
     */
    internal fun getSimilarProductListApi(tagString: String?) {
        if(binding == null || context == null){
            return
        }
        binding!!.progressBar.visibility = View.VISIBLE
        val currencyCode: String = tinyDB?.currencyCode?.takeIf { it.isNotEmpty() }?: return
        val query = Query.productSearchQuery(tagString, null, currencyCode)
        MasterApi(query, object : MasterApiInterface {
            override fun onSuccess(response: Storefront.QueryRoot, message: String?) {
                response.let {
                    it.products?.let {
                        it.edges?.forEach {
                            if (it != null) {
                                arrayListSimilarProduct?.add(it)
                            }
                        }
                    }
                }
                runOnUiThread {
                    binding?.let { b ->
                        b.progressBar.visibility = View.GONE
                        // The similar section shows only when at least one product was collected;
                        // an empty result hides it.
                        arrayListSimilarProduct?.takeIf { it.isNotEmpty() }?.let {
                            b.similarProductLayout.visibility = View.VISIBLE
                            similarProductAdapter?.notifyDataSetChanged()
                        }
                            ?: run { b.similarProductLayout.visibility = View.GONE }
                    }

                }
            }

            override fun onFail(message: String?) {
                runOnUiThread {
                    // A failed search hides the whole similar section.
                    binding?.let { _ ->
                        binding?.similarProductLayout?.visibility = View.GONE
                    }
                }
            }
        })
    }

    private fun checkAvailable(qty: Int) {

    }

    //Set Price
    internal fun setPriceAndComparePrice(productDetailModel: ProductDetailModel) {
        // Makes the given variant the selected one and shows its price as currency symbol plus the
        // decimal()-formatted amount.
        if(binding == null){return}
        selectedVariant = productDetailModel.variantId
        selectedModel = productDetailModel
        checkAvailable(productDetailModel.quantityAvailable)
        binding!!.originalPrice.text = String.format(
            "%s%s",
            productDetailModel.currencyCode?.getCurrencySymbol(),
            productDetailModel.price?.decimal()
        )
        var setDone = false
        // The compare price is struck through and shown unless it is null or exactly the string
        // "0.0"; any other text, even "0", is displayed.
        productDetailModel.comparePrice?.takeIf { it != "0.0" }?.let {
            binding?.let {
                it.comparePrice?.let { tv ->
                    tv.text = String.format(
                        "%s%s",
                        productDetailModel.currencyCode?.getCurrencySymbol(),
                        productDetailModel.comparePrice?.decimal()
                    )
                    tv.paintFlags = tv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    tv.visibility = View.VISIBLE

                    setDone = true
                }
            }
        }
        // Hides the compare price when none was shown, so a value from an earlier variant does not
        // stay visible.
        if (!setDone) {
            binding?.comparePrice?.visibility = View.GONE
        }
    }

    //Show Description dialog
    private fun showDescriptionDialog() {
        // Builds a bottom sheet with the stored description; the layout text is kept if
        // descriptionStr is still null.
        val dialogBinding = DialogDescriptionBinding.inflate(LayoutInflater.from(context!!), null, false)
        val dialog = context?.let { BottomSheetDialog(it) }

        //Set Dialog Height
        setDescriptionHeight(
            dialogBinding.mainLayout, dialogBinding.bottomSheetLayout,
            getScreenHeightWidth(this@ProductDetailActivity, 9).second.toInt()
        )

        //Bottom Sheet Set
        val bottomSheetBehavior = BottomSheetBehavior.from(dialogBinding.bottomSheetLayout)
        // Expanded state and a peek height equal to the sheet height make the sheet open at full
        // size.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.peekHeight = getScreenHeightWidth(this@ProductDetailActivity, 9).second.toInt()
        dialog?.setContentView(dialogBinding.root)

        //Set Description Text
        descriptionStr?.let {
            dialogBinding.descriptionTxt.text = it
        }
        dialogBinding.downArrow.setOnClickListener { dialog?.dismiss() }

        dialog?.show()
    }

    private fun initMetaData() {
        // Reads the extras; a "model" extra with a productId overrides the "productId" extra
        // because it is read second.
        val metaDataBundle: Bundle? = intent?.extras
        metaDataBundle?.let {
            if (it.containsKey("productId")) {
                productId = it.getString("productId")
            }
            if (it.containsKey("model")) {
                wishListModel = it.getParcelable("model")
                wishListModel?.productId?.let{ productId = it}
            }
        }
    }
}
