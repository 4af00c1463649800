/*
 * Shows a web page in an embedded WebView, chosen by the "isFrom" extra: for "privacyPolicy" it
 * first fetches the shop's privacy-policy URL with a Storefront query, while for "checkout" or
 * "orderDetail" it loads the "url" extra directly with the toolbar hidden. onCreate must inflate
 * the binding and set context before initMetaData reads the extras and initData wires the views,
 * because every later step silently skips when either is null. The swipe-refresh spinner is shared
 * state: it is turned on before each load and turned off by the WebViewClient or by a failed
 * query. Reaching a thank-you URL sets isPurchaseSuccessfully, which onBackPressed turns into
 * RESULT_OK for the caller.
 */
package com.miralio.shopify.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.miralio.shopify.R
import com.miralio.shopify.database_helper.DatabaseHelper
import com.miralio.shopify.databinding.ActivityWebViewBinding
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.miralio.shopify.utils.MethodMaster
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.shopify.buy3.Storefront

class WebViewActivity : BaseActivity() {

    /**
     * Nullable until onCreate inflates it; every method reaches views through binding?.let, so
     * none of them act before that.
     */
    var binding: ActivityWebViewBinding? = null
    private var TAG: String? = "WebViewActivity"

    @JvmField
    var databaseHelper: DatabaseHelper? = null
    private var context: FragmentActivity? = null
    private var tinyDB: TinyDB? = null

    private var isFrom: String? = null
    private var url: String? = null

    /**
     * Set only in onPageFinished on a thank-you URL and never cleared, so once true, every later
     * back press returns RESULT_OK.
     */
    var isPurchaseSuccessfully: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        context = this@WebViewActivity
        tinyDB = TinyDB(context)

        if (context != null)
            databaseHelper =
                DatabaseHelper(this)
        initMetaData()
        initData()
    }

    private fun initMetaData() {
        // Both keys are optional; a missing key leaves isFrom or url null, and initData then loads
        // nothing for it.
        val bundle = if (intent != null) intent.extras else null
        if (bundle != null && bundle.containsKey("isFrom")) {
            isFrom = bundle.getString("isFrom")
        }

        if (bundle != null && bundle.containsKey("url")) {
            url = bundle.getString("url")
        }
    }

    private fun initData() {
        binding?.let { binding ->
            context?.let { context ->
                isFrom?.let {

                    // Any other isFrom value, or none, leaves the toolbar shown and the WebView
                    // empty, though the listeners below are still attached.
                    when {
                        it == "privacyPolicy" -> {
                            binding.mainTitle.text = resources.getString(R.string.more_privacy_policy)
                            getPrivacyPolicy()
                        }
                        it == "checkout" || it == "orderDetail" -> {
                            binding.toolBar.visibility = View.GONE
                            url?.let { url ->
                                binding.swipeToRefresh.isRefreshing = true
                                loadUrl(url)
                            }
                        }
                    }
                }

                // Pull-to-refresh reloads the policy, checkout and order pages.
                binding.swipeToRefresh.setOnRefreshListener {
                    isFrom?.let {
                        when {
                            it == "privacyPolicy" -> {
                                getPrivacyPolicy()
                            }
                            it == "checkout" || it == "orderDetail" -> {
                                url?.let { url ->
                                    binding.swipeToRefresh.isRefreshing = true
                                    loadUrl(url)
                                }
                            }
                        }
                    }
                }

                // goToHome is made visible only after a thank-you page; the alert's positive
                // button goes back, so the RESULT_OK set in onBackPressed reaches the caller.
                binding.goToHome.setOnClickListener {
                    val title = resources.getString(R.string.thank_you_for_shopping_with_us)
                    val message = resources.getString(R.string.thank_you)

                    MethodMaster.showAlert(
                        context,
                        title,
                        message,
                        false,
                        object : MethodMaster.Companion.ListenerAlertDialog {
                            override fun onPositiveClick() {
                                onBackPressed()
                            }
                        }
                    )
                }

                binding.backImage.setOnClickListener {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * The spinner shows while the Storefront query runs; both callbacks switch to the UI thread
     * before touching views.
     */
    private fun getPrivacyPolicy() {
        binding?.let { binding ->
            context?.let {
                binding.swipeToRefresh.isRefreshing = true

                val query = Query.privacyPolicyQuery()
                MasterApi(query, object : MasterApiInterface {
                    override fun onSuccess(response: Storefront.QueryRoot, message: String?) {

                        runOnUiThread {
                            // If the shop has no privacy policy url, nothing loads and the
                            // spinner keeps turning.
                            response.shop?.privacyPolicy?.url?.let {
                                loadUrl(it)
                            }
                        }
                    }

                    override fun onFail(t: String?) {
                        runOnUiThread {
                            binding.swipeToRefresh.isRefreshing = false
                        }
                    }
                })
            }
        }
    }

    /**
     * Each call installs a new WebViewClient and reapplies the settings before loading, so a
     * pull-to-refresh goes through the same spinner and thank-you handling; JavaScript and DOM
     * storage are enabled for the loaded pages.
     */
    private fun loadUrl(url: String) {
        binding?.let { binding ->
            context?.let {
                binding.webView.webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        binding.swipeToRefresh.isRefreshing = true
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        binding.swipeToRefresh.isRefreshing = false
                        // The paid checkout lands on its thank-you page: the bag is emptied and
                        // back now returns RESULT_OK.
                        if (url?.contains("/thank_you") == true) {
                            isPurchaseSuccessfully = true
                            // Every cart row with a non-null variantId is deleted by that id; rows
                            // without one are left in the database.
                            databaseHelper?.let { db -> db.getCartList().forEach { it.variantId?.let(db::deleteCart) } }
                            binding.goToHome.visibility = View.VISIBLE
                        }
                    }
                }

                val settings = binding.webView.settings
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true

                binding.webView.loadUrl(url)
            }
        }
    }

    override fun onBackPressed() {
        if (isPurchaseSuccessfully) {
            setResult(RESULT_OK)
        }
        // setResult must run before super, which finishes the activity, so the result is in place
        // when it closes.
        super.onBackPressed()
    }
}
