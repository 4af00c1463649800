/*
 * Drives the app from launch. SplashActivity must finish, start MainActivity and leave "USD" in
 * TinyDB as the currency. MainActivity's product type list must then load, and a tapped type must
 * be passed on as the "productType" extra. Tabs 1 to 3 must each put their fragment into
 * R.id.container.
 */
package com.miralio.shopify

import android.os.Looper
import android.widget.ListView
import com.google.android.material.tabs.TabLayout
import com.miralio.calendly.ui.fragments.CalendlyFragment
import com.miralio.TestServers
import com.miralio.shopify.activity.MainActivity
import com.miralio.shopify.activity.SplashActivity
import com.miralio.shopify.fragment.MoreFragment
import com.miralio.shopify.fragment.MyBagFragment
import com.miralio.shopify.utils.TinyDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = TestServers.start()

    @Test
    fun splashStoresTheShopCurrencyThenMainListsTheProductTypes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Polled until the splash closes; the started intent and stored currency are read only
        // after that.
        TestServers.waitFor { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertEquals("USD", TinyDB(splash).currencyCode)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<ListView>(R.id.product_types)
        // Item 0 exists only once the list has filled, so the click waits on a count above zero.
        TestServers.waitFor { list.count > 0 }
        list.performItemClick(list, 0, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(list.getItemAtPosition(0), intent.getStringExtra("productType"))

        // the other tabs host the bag, the booking screen (with its settings) and the account tab
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        for ((tab, type) in listOf(1 to MyBagFragment::class.java, 2 to CalendlyFragment::class.java, 3 to MoreFragment::class.java)) {
            tabs.getTabAt(tab)!!.select()
            // Runs the main-looper work queued by the selection, so the fragment is in the
            // container when it is looked up.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(type.isInstance(main.supportFragmentManager.findFragmentById(R.id.container)))
        }
    }
}
