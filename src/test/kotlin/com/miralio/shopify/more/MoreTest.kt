/*
 * Robolectric tests of the More tab, its currency and language sheets, and the contact screen, run
 * against TestServers started before each test. more() hosts the tab in a bare FragmentActivity,
 * waits for the shop currency to show, and takes the first started intent off the queue. After
 * that, each test sees only the intents its own clicks start. model() builds rows for the
 * recent-view and bag tables, and sheets are read from the latest dialog. The language test goes
 * through a full restart, splash screen and then a new MainActivity.
 */
package com.miralio.shopify.more

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.miralio.TestServers
import com.miralio.shopify.R
import com.google.android.material.tabs.TabLayout
import com.miralio.shopify.activity.ContactUsActivity
import com.miralio.shopify.activity.MainActivity
import com.miralio.shopify.activity.ProductDetailActivity
import com.miralio.shopify.activity.RecentViewProductActivity
import com.miralio.shopify.activity.SplashActivity
import com.miralio.shopify.database_helper.DatabaseHelper
import com.miralio.shopify.fragment.MoreFragment
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.server.PredefinedUrl
import com.miralio.shopify.utils.TinyDB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** The More tab, its currency and language sheets, and the contact screen. */
@RunWith(RobolectricTestRunner::class)
class MoreTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when JUnit builds the test instance (one per test) and restored after each test,
     * because switching the app language can change the default locale.
     */
    private val locale = Locale.getDefault()

    @Before
    fun start() = TestServers.start()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    private fun model(id: String) = ProductDetailModel().apply {
        productId = id; variantId = "$id-v"; title = "Shirt $id"; price = "12.5"; currencyCode = "USD"
        // The price "12.5" is expected on screen as "$12.50". The id fills the last digit of
        // viewDate, so only one-digit ids give a well-formed date.
        quantity = "1"; viewDate = "2024-01-0$id"
    }

    /** Hosts the tab in a plain activity and waits for the shop currency to show. */
    private fun more(): Pair<FragmentActivity, View> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its views can be found on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, MoreFragment.newInstance(android.os.Bundle())).commitNow()
        val view: View = activity.findViewById(android.R.id.content)
        TestServers.waitFor { view.findViewById<TextView>(R.id.current_currency).text.isNotEmpty() }
        // the storage permission request the tab makes while none is granted
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        return activity to view
    }

    /**
     * The content view of the most recent dialog, which is where the currency and language sheets
     * put their rows.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().findViewById(android.R.id.content)

    @Test
    fun moreTabShowsProfileAndRecentViews() {
        TinyDB(app).apply { putString("firstName", "ann"); putString("lastName", "lee") }
        DatabaseHelper(app).insertRecentViewData(model("1"))
        val (activity, view) = more()
        assertEquals("A", view.findViewById<TextView>(R.id.name_first_digit).text)
        // Names stored in lower case show capitalised, both in the initial and in the greeting.
        assertEquals("Hi, Ann Lee", view.findViewById<TextView>(R.id.name).text)
        // The shop's currency code, loaded by the tab, is what ends up stored.
        assertEquals("USD", TinyDB(app).getCurrencyCode())
        assertEquals("$", view.findViewById<TextView>(R.id.currency_symbol).text)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.recent_view_layout).visibility)
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals("$12.50", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.price).text)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(ProductDetailActivity::class.java.name, detail.component?.className)
        assertEquals("1", detail.getParcelableExtra<ProductDetailModel>("model")?.productId)
        view.findViewById<View>(R.id.view_all).performClick()
        assertEquals(RecentViewProductActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun noOneSignedInGreetsWithoutNameOrInitial() {
        val (_, view) = more()
        assertEquals("Hi,", view.findViewById<TextView>(R.id.name).text)
        // With no names stored, the greeting keeps only "Hi," and the initial stays empty.
        assertEquals("", view.findViewById<TextView>(R.id.name_first_digit).text.toString())
    }

    @Test
    fun emptyFirstNameLeavesTheInitialBlank() {
        TinyDB(app).putString("firstName", "")
        // An empty first name gives an empty initial and does not fail on the missing first
        // character.
        assertEquals("", more().second.findViewById<TextView>(R.id.name_first_digit).text.toString())
    }

    @Test
    fun currencyChangeStoresCodeAndSymbolAndClearsBag() {
        // A bag line is stored first so that the clearing on a currency change can be seen.
        DatabaseHelper(app).cartDataInsertOrUpdate(model("2"))
        val (_, view) = more()
        view.findViewById<View>(R.id.currency_change).performClick()
        // Running the main looper lets the sheet appear before its rows are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val rows = sheet().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(4, rows.adapter?.itemCount)
        // The sheet lists four currencies, and the first row, the current USD, carries the check
        // mark.
        assertTrue(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.check_image).isSelected)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("EUR", TinyDB(app).getCurrencyCode())
        assertEquals("€", TinyDB(app).getString("currencySymbol"))
        assertEquals("EUR", view.findViewById<TextView>(R.id.current_currency).text)
        // Confirming EUR stores the code and the € symbol, updates the label and empties the bag.
        assertTrue(DatabaseHelper(app).getCartList().isEmpty())
    }

    @Test
    fun languageSheetKeepsTheActiveLanguage() {
        val (activity, view) = more()
        view.findViewById<View>(R.id.language_change).performClick()
        assertTrue(sheet().findViewById<View>(R.id.english).isSelected)
        sheet().findViewById<View>(R.id.englist_layout).performClick()
        // Choosing the language already active starts nothing and leaves the activity running.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun languageSheetSwitchesToArabicAndBackAndEachRestartFollows() {
        var main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs twice, first switching to Arabic and then back to English, each time checking the
        // language and the layout direction after the restart.
        for ((row, language, direction) in listOf(Triple(R.id.arabic_layout, "ar", View.LAYOUT_DIRECTION_RTL),
                Triple(R.id.englist_layout, "en", View.LAYOUT_DIRECTION_LTR))) {
            // Tab index 3 holds the More tab; idling the main looper lets its views appear before
            // language_change is clicked.
            main.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            main.findViewById<View>(R.id.language_change).performClick()
            sheet().findViewById<View>(row).performClick()
            // Pulls started intents until one names a component, skipping any implicit ones such
            // as the permission request. generateSequence ends at the first null, so first throws
            // if no explicit intent was started.
            val restart = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component != null }
            val splash = Robolectric.buildActivity(SplashActivity::class.java, restart).setup().get()
            // The splash screen starts MainActivity and finishes itself; the new MainActivity is
            // built from the intent it started.
            TestServers.waitFor { splash.isFinishing }
            main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            assertEquals(language, main.resources.configuration.locales[0].language)
            // Arabic gives a right-to-left layout and English a left-to-right one.
            assertEquals(direction, main.window.decorView.layoutDirection)
            main.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // The More tab's language label names the newly active language.
            assertEquals(main.getString(if (language == "ar") R.string.arabic else R.string.english),
                main.findViewById<TextView>(R.id.language).text)
        }
    }

    @Test
    fun contactUsTapsOpenDialerMailAndMap() {
        val activity = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        fun tap(id: Int): Intent {
            activity.findViewById<View>(id).performClick()
            // Each tap returns the intent it started, removing it from Robolectric's queue.
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(PredefinedUrl.COMPANY_NAME, activity.findViewById<TextView>(R.id.company_name).text)
        val dial = tap(R.id.contact_number_layout)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + PredefinedUrl.PHONE_NUMBER, dial.dataString)
        val mail = tap(R.id.email_layout)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + PredefinedUrl.EMAIL, mail.dataString)
        val map = tap(R.id.address_layout)
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The map intent carries the address in its q query parameter.
        assertEquals(PredefinedUrl.ADDRESS, map.data?.getQueryParameter("q"))
    }
}
