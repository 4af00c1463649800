package com.miralio.shopify.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.shopify.buy3.Storefront

interface CountryCodeListInterface {
    fun onSuccess(currencyCodeList: java.util.ArrayList<Storefront.CurrencyCode>)

    fun onFail(message: String?) {}
}

/**
 * Fetches the shop's enabled presentment currencies, caches them for TinyDB.getCurrencyCodeList and
 * stores the shop currency when none is stored yet. The listener is called on the main thread.
 */
fun getCurrencyListApi(ctx: Context, listener: CountryCodeListInterface) {
    val handler = Handler(Looper.getMainLooper())
    MasterApi(Query.currencyListQuery(), object : MasterApiInterface {
        override fun onSuccess(response: Storefront.QueryRoot, message: String?) {
            val paymentSettings = response.shop.paymentSettings
            val currencyCodeList = java.util.ArrayList(paymentSettings.enabledPresentmentCurrencies)
            handler.post {
                val tinyDB = TinyDB(ctx)
                tinyDB.putCurrencyCodeList(currencyCodeList)
                if (tinyDB.getCurrencyCode().isNullOrEmpty()) {
                    val currencyCode = paymentSettings.currencyCode.toString()
                    tinyDB.putCurrencyCode(currencyCode)
                    tinyDB.putString("currencySymbol", getCurrencySymbol(currencyCode))
                }
                listener.onSuccess(currencyCodeList)
            }
        }

        override fun onFail(message: String?) {
            handler.post { listener.onFail(message) }
        }
    })
}

fun phoneCall(activity: Activity, number: String) {
    activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
}

fun openEmail(activity: Activity, email: String) {
    activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
}

fun requestStoragePermissionFragment(activity: FragmentActivity) {
    activity.requestStoragePermission()
}
