package com.miralio.shopify.utils

import android.app.Activity
import android.content.Context
import com.miralio.shopify.model.FilterModel
import com.miralio.shopify.model.TagsModel
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.shopify.buy3.Storefront
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/** A price string with two decimals, e.g. "12.5" -> "12.50"; text that is no number stays as it is. */
fun decimal(value: String): String =
    value.toDoubleOrNull()?.let { String.format(Locale.US, "%.2f", it) } ?: value

@JvmName("decimalExt")
fun String.decimal(): String = decimal(this)

/** The symbol of a currency code, e.g. "USD" -> "$"; an unknown code is returned as it is, null as "". */
fun getCurrencySymbol(code: String?): String =
    code?.let { runCatching { Currency.getInstance(it).symbol }.getOrDefault(it) } ?: ""

@JvmName("getCurrencySymbolExt")
fun String.getCurrencySymbol(): String = getCurrencySymbol(this)

/** Now, in a form that sorts as text (recent views are ordered by it). */
fun getCurrentDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

/** Screen width, and part tenths of the screen height (7: the product images, 9: the description sheet). */
fun getScreenHeightWidth(activity: Activity, part: Int): Pair<Int, Float> {
    val metrics = activity.resources.displayMetrics
    return Pair(metrics.widthPixels, metrics.heightPixels * part / 10f)
}

interface TagsListInterface {
    fun onSuccess(tagsModelArrayList: ArrayList<TagsModel>)
    fun onFail(msg: String?)
}

/** Fetches the shop's product tags as one section of filter chips. The listener is called off the UI thread. */
fun getProductTagListApi(ctx: Context, listener: TagsListInterface) {
    MasterApi(Query.productTagsQuery(), object : MasterApiInterface {
        override fun onSuccess(response: Storefront.QueryRoot, message: String?) {
            val tags = ArrayList<FilterModel>()
            response.productTags?.edges?.forEach { edge -> edge?.node?.let { tags.add(FilterModel(it)) } }
            listener.onSuccess(arrayListOf(TagsModel(tags)))
        }

        override fun onFail(t: String?) {
            listener.onFail(t)
        }
    })
}
