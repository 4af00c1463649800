package com.miralio.shopify.activity

import android.content.Intent
import android.os.Bundle
import com.miralio.shopify.R
import com.miralio.shopify.utils.CountryCodeListInterface
import com.miralio.shopify.utils.getCurrencyListApi
import com.shopify.buy3.Storefront

/**
 * Launcher. The currency list call stores the shop's own currency when none is stored yet, since
 * the product screens send nothing without one; then the main screen opens.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // onSuccess is the only way forward, so the main screen opens only once the currency list
        // arrives.
        getCurrencyListApi(this, object : CountryCodeListInterface {
            override fun onSuccess(currencyCodeList: ArrayList<Storefront.CurrencyCode>) {
                // The screen switch runs on the UI thread, whatever thread the callback comes on.
                runOnUiThread {
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
            }
        })
    }
}
