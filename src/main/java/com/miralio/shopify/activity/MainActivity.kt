/*
 * Runs the shop's main screen: a list of product types fetched once at start, and a tab bar whose
 * selection swaps a fragment into a container. Tabs 1 to 3 each create a new bag, booking or
 * account fragment every time they are selected. Any other tab hides the container and shows the
 * product-type list again. Before the booking fragment is added, its screen settings and the
 * shared invitee name and email are filled in.
 */
package com.miralio.shopify.activity

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.miralio.calendly.constants.CalendlyConstants
import com.miralio.calendly.ui.fragments.CalendlyFragment
import com.miralio.core.fragments.ScreenModel
import com.miralio.shopify.R
import com.miralio.shopify.databinding.ActivityMainBinding
import com.miralio.shopify.fragment.MoreFragment
import com.miralio.shopify.fragment.MyBagFragment
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.shopify.buy3.Storefront

/**
 * The main screen: the shop's product types (each opens its product list), the bag, the booking
 * screen and the account tab.
 */
class MainActivity : BaseActivity() {
    private var binding: ActivityMainBinding? = null
    /**
     * Reassigned when the product types arrive. The click listener reads it at tap time, so it
     * indexes the same list the adapter was given.
     */
    var productTypes = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        binding?.productTypes?.setOnItemClickListener { _, _, position, _ ->
            startActivity(
                Intent(this, ProductListActivity::class.java)
                    .putExtra("productType", productTypes[position])
                    .putExtra("title", productTypes[position])
            )
        }
        binding?.tabs?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        getProductTypesApi()
    }

    private fun showTab(position: Int) {
        // A null fragment means the product-type list is shown instead of the container.
        val fragment: Fragment? = when (position) {
            1 -> MyBagFragment.newInstance(Bundle())
            2 -> CalendlyFragment().apply { screenModel = calendlyScreenModel() }
            3 -> MoreFragment.newInstance(Bundle())
            else -> null
        }
        binding?.productTypes?.visibility = if (fragment == null) View.VISIBLE else View.GONE
        binding?.container?.visibility = if (fragment == null) View.GONE else View.VISIBLE
        val transaction = supportFragmentManager.beginTransaction()
        // Replace discards whatever fragment was in the container. Without a new fragment, the
        // current one is removed so it does not stay attached behind the list. The commit is
        // carried out later, not immediately.
        if (fragment != null) transaction.replace(R.id.container, fragment)
        else supportFragmentManager.findFragmentById(R.id.container)?.let { transaction.remove(it) }
        transaction.commit()
    }

    /** The booking screen's settings (system properties, defaults on this machine) and user. */
    private fun calendlyScreenModel(): ScreenModel {
        // Each setting falls back to a default built on the same base URL, so setting only
        // calendly.url moves the user and event addresses with it. The token default is
        // Base64-encoded without line breaks, as ScreenModel expects an encoded token.
        val url = System.getProperty("calendly.url") ?: "http://localhost:8082/"
        val tinyDB = TinyDB(this)
        // Stored in the shared constants, where the booking module keeps the invitee. A missing
        // email or first name becomes an empty string, and the full name is the first and last
        // name joined by a space.
        CalendlyConstants.userEmail = tinyDB.getString("email") ?: ""
        CalendlyConstants.userFullName = tinyDB.getString("firstName")?.let { "$it ${tinyDB.getString("lastName")}" } ?: ""
        return ScreenModel(
            System.getProperty("calendly.user") ?: url + "users/USER1",
            System.getProperty("calendly.event") ?: url + "event_types/EVENT1",
            System.getProperty("calendly.token")
                ?: Base64.encodeToString("stand-in-calendly-token".toByteArray(), Base64.NO_WRAP)
        )
    }

    private fun getProductTypesApi() {
        MasterApi(Query.productTypesQuery(), object : MasterApiInterface {
            override fun onSuccess(response: Storefront.QueryRoot, message: String?) {
                // The list and its adapter are swapped together on the UI thread. A failure leaves
                // the current list in place.
                runOnUiThread {
                    productTypes = ArrayList(response.productTypes.edges.map { it.node })
                    binding?.productTypes?.adapter =
                        ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_1, productTypes)
                }
            }

            override fun onFail(t: String?) {}
        })
    }
}
