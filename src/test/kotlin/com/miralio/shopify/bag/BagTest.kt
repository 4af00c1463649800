/*
 * Drives the bag, wish list, checkout, payment web page, address book and order list.
 * DatabaseHelper holds the local bag, wish list and recent views, and MasterApi mutations built by
 * Query create customers, addresses and checkouts on the server. signIn starts TestServers,
 * creates and logs in a customer and stores the token in TinyDB, where the screens read it.
 * checkout and pay build a checkout for that customer and press its pay button over OkHttp to
 * reach the thank-you page. Screens are opened with extras, clicked, and their results handed back
 * through Robolectric shadows.
 */
package com.miralio.shopify.bag

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.miralio.TestServers
import com.miralio.shopify.R
import com.miralio.shopify.activity.*
import com.miralio.shopify.database_helper.DatabaseHelper
import com.miralio.shopify.fragment.MyBagFragment
import com.miralio.shopify.fragment.WishListFragment
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterMutationApiInterface
import com.miralio.shopify.utils.Query
import com.miralio.shopify.utils.TinyDB
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Bag, wish list, checkout, web pages, address book and orders, against the Storefront stand-in. */
@RunWith(RobolectricTestRunner::class)
class BagTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets the application of its
     * own run.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests put bag, wish list and recent-view rows here before the screens read them.
     */
    private val db = DatabaseHelper(app)

    /**
     * Runs all work queued on the main looper, such as adapter updates after a click.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun Activity.v(id: Int): View = requireViewById(id)
    private fun Activity.text(id: Int) = (v(id) as TextView).text.toString()
    private fun Activity.list() = v(R.id.recycler_view) as RecyclerView
    /**
     * Throws when the row is not laid out, so rows are read only after the list has updated.
     */
    private fun RecyclerView.row(p: Int, id: Int): View = findViewHolderForAdapterPosition(p)!!.itemView.requireViewById(id)
    /**
     * The reified type lets one helper build any activity, with the extras bundled into its
     * starting intent.
     */
    private inline fun <reified A : Activity> open(vararg extras: Pair<String, Any>): A =
        Robolectric.buildActivity(A::class.java, Intent(app, A::class.java).putExtras(bundleOf(*extras))).setup().get()

    /**
     * onFail leaves result null, so only a successful response lets waitFor return.
     */
    private fun mutate(query: Storefront.MutationQuery): Storefront.Mutation {
        var result: Storefront.Mutation? = null
        MasterApi(query, object : MasterMutationApiInterface {
            override fun onSuccess(response: Storefront.Mutation, message: String?) { result = response }
            override fun onFail(t: String?) {}
        })
        TestServers.waitFor { result != null }
        return result!!
    }

    /** A new customer through customerCreate + customerAccessTokenCreate, its token stored as "token". */
    private fun signIn(): String {
        // Started here, so tests that call signIn need no start of their own.
        TestServers.start()
        val email = "bag${System.nanoTime()}@example.com"
        mutate(Query.registerQuery("Ann", "Lee", email, "secret12", null))
        // The access token is taken from customerAccessTokenCreate and stored under the key the
        // screens read.
        val token = mutate(Query.loginQuery(email, "secret12")).customerAccessTokenCreate.customerAccessToken.accessToken
        TinyDB(app).putString("token", token)
        return token
    }

    /**
     * Addresses differ only in city, which the tests use to tell them apart.
     */
    private fun address(city: String) = Storefront.MailingAddressInput().setFirstName("Ann").setLastName("Lee")
        .setAddress1("1 Main St").setCity(city).setProvince("MH").setCountry("India").setZip("411001")

    /** A bag line of the shop's first product; variant 1 is White / S. */
    private fun line(variant: Int, price: String, quantity: String) = ProductDetailModel().apply {
        // Both ids take the given number: line(4, "10.5", "2") is variant 4 of product 4, two at
        // 10.5 USD.
        variantId = "gid://shopify/ProductVariant/$variant"
        productId = "gid://shopify/Product/$variant"
        this.price = price
        currencyCode = "USD"
        this.quantity = quantity
    }

    /** The web url of a checkout of one variant-1 item, made as the app makes it. */
    private fun checkout(token: String): String {
        val input = Storefront.CheckoutCreateInput().setShippingAddress(address("Pune"))
            .setLineItems(listOf(Storefront.CheckoutLineItemInput(1, ID("gid://shopify/ProductVariant/1"))))
        val checkout = mutate(Query.checkoutQuery(input)).checkoutCreate.checkout
        // Attaches the new checkout to the signed-in customer's token before its web url is used.
        mutate(Query.finalCheckoutQuery(token, checkout.id))
        return checkout.webUrl
    }

    /** Presses the pay button of the checkout page: the address it lands on. */
    private fun pay(webUrl: String): String = OkHttpClient.Builder().followRedirects(false).build()
        .newCall(Request.Builder().url("$webUrl/pay").post("".toRequestBody()).build()).execute()
        .use { webUrl.substringBefore("/checkouts") + it.header("Location") }

    /** Waits for an alert and presses its OK. */
    private fun ok(): AlertDialog {
        // Only a showing AlertDialog counts; any other latest dialog keeps the wait going.
        TestServers.waitFor { ShadowDialog.getLatestDialog().let { it is AlertDialog && it.isShowing } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Returned so callers can still read its message after it is dismissed.
        return dialog
    }

    private fun openBag(): FragmentActivity {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow adds the fragment at once; idle then runs any work it posted.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, MyBagFragment.newInstance(Bundle())).commitNow()
        idle()
        return host
    }

    @Test
    fun bagLinesTotalAndCheckout() {
        // 39.0 × 1 + 10.5 × 2 gives 60.00 over two lines.
        db.cartDataInsertOrUpdate(line(1, "39.0", "1"))
        db.cartDataInsertOrUpdate(line(4, "10.5", "2"))
        val bag = openBag()
        assertEquals("2 item(s)", bag.text(R.id.bag_count))
        assertEquals("$60.00", bag.text(R.id.total))
        // Plus on row 0 raises variant 1 to 2: 39 × 2 + 21 = 99.
        bag.list().row(0, R.id.add).performClick()
        idle()
        assertEquals("2", (bag.list().row(0, R.id.quantity) as TextView).text)
        assertEquals("$99.00", bag.text(R.id.total))

        bag.v(R.id.checkout).performClick()
        val started = shadowOf(bag).nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, started.component?.className)
        // Count and total go to CheckoutActivity as strings formatted as on screen.
        assertEquals("2", started.getStringExtra("itemCount"))
        assertEquals("$99.00", started.getStringExtra("totalPrice"))
    }

    @Test
    fun minusAtOneRemovesAndTotalFollows() {
        db.cartDataInsertOrUpdate(line(1, "39.0", "1"))
        db.cartDataInsertOrUpdate(line(4, "10.5", "2"))
        val bag = openBag()
        // Row 1, variant 4, drops from 2 to 1: 39 + 10.5 = 49.50.
        bag.list().row(1, R.id.minus).performClick()
        assertEquals("$49.50", bag.text(R.id.total))
        // Row 0 is at quantity 1, so minus removes it; the variant 4 line moves up and leaves
        // 10.50.
        bag.list().row(0, R.id.minus).performClick()
        idle()
        assertEquals("1 item(s)", bag.text(R.id.bag_count))
        assertEquals("$10.50", bag.text(R.id.total))
        // Removing the last line swaps the bottom bar for the empty view.
        bag.list().row(0, R.id.minus).performClick()
        assertEquals(View.VISIBLE, bag.v(R.id.no_data_found).visibility)
        assertEquals(View.GONE, bag.v(R.id.bottom_layout).visibility)
    }

    @Test
    fun wishListMovesToBagOrRemoves() {
        db.insertWishListData(line(2, "39.0", "1"))
        db.insertWishListData(line(5, "36.0", "1"))
        val bag = openBag()
        bag.v(R.id.wish_list_layout).performClick()
        idle()
        // Exactly one WishListFragment must be in the manager: the sheet just opened.
        val sheet = bag.supportFragmentManager.fragments.filterIsInstance<WishListFragment>().single().requireView()
        val list = sheet.requireViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(2, list.adapter!!.itemCount)
        // Moves variant 2 to the bag; the other row then takes position 0, where remove takes it
        // out.
        list.row(0, R.id.move_to_bag).performClick()
        idle()
        list.row(0, R.id.remove).performClick()
        assertEquals(View.VISIBLE, sheet.requireViewById<View>(R.id.no_data_found).visibility)
        sheet.requireViewById<View>(R.id.close).performClick()
        idle()
        // After the sheet closes, only variant 2 is in the bag, the wish list is empty and the
        // bag's wish list entry is hidden.
        assertEquals(listOf("gid://shopify/ProductVariant/2"), db.getCartList().map { it.variantId })
        assertEquals(0L, db.getWishListCount())
        assertEquals("1 item(s)", bag.text(R.id.bag_count))
        assertEquals(View.GONE, bag.v(R.id.wish_list_layout).visibility)
    }

    @Test
    fun checkoutToPaymentPageAndClose() {
        val token = signIn()
        TinyDB(app).putCurrencyCode("USD")
        // A server-side address, handed to the checkout as if chosen in the address book.
        val picked = mutate(Query.addAddress(token, address("Pune"))).customerAddressCreate.customerAddress
        val checkout = open<CheckoutActivity>("model" to arrayListOf(line(1, "39.0", "1")), "itemCount" to "1")
        assertEquals("(1 items)", checkout.text(R.id.sub_total_count))
        checkout.v(R.id.add_address).performClick()
        val pick = shadowOf(checkout).nextStartedActivityForResult
        // The address screen's reply is given by hand, with the address under "model".
        shadowOf(checkout).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("model", picked))
        // The shown address joins address1, city, province, country and zip with commas.
        assertEquals("1 Main St, Pune, MH, India, 411001", checkout.text(R.id.address))

        checkout.v(R.id.continue_to_payment).performClick()
        // The payment page starts only after the checkout calls return, so the test polls for it.
        TestServers.waitFor { shadowOf(checkout).peekNextStartedActivityForResult() != null }
        val payment = shadowOf(checkout).nextStartedActivityForResult.intent
        assertEquals("checkout", payment.getStringExtra("isFrom"))
        assertTrue(payment.getStringExtra("url")!!.contains("/checkouts/"))
        // A RESULT_OK from the payment page must make the checkout screen finish.
        shadowOf(checkout).receiveResult(payment, Activity.RESULT_OK, null)
        assertTrue(checkout.isFinishing)
    }

    @Test
    fun refusedCheckoutOrRejectedTokenClosesTheLoadingDialog() {
        val token = signIn()
        TinyDB(app).putCurrencyCode("USD")
        val picked = mutate(Query.addAddress(token, address("Pune"))).customerAddressCreate.customerAddress
        // Both runs must end with every dialog closed and no payment page started: first too many
        // items with a good token, then one item with a token the server rejects.
        for ((quantity, stored) in listOf("9" to token, "1" to "expired")) { // 9: more than in stock
            TinyDB(app).putString("token", stored)
            val checkout = open<CheckoutActivity>("model" to arrayListOf(line(1, "39.0", quantity)), "itemCount" to quantity)
            checkout.v(R.id.add_address).performClick()
            val pick = shadowOf(checkout).nextStartedActivityForResult
            shadowOf(checkout).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("model", picked))
            checkout.v(R.id.continue_to_payment).performClick()
            TestServers.waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
            assertEquals(null, shadowOf(checkout).nextStartedActivityForResult)
        }
    }

    @Test
    fun checkoutNoTokenOrNoAddress() {
        // With no token stored and no address picked, adding an address sends the user to
        // LoginActivity.
        val checkout = open<CheckoutActivity>("itemCount" to "1")
        checkout.v(R.id.add_address).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(checkout).nextStartedActivity.component?.className)
        checkout.v(R.id.continue_to_payment).performClick()
        // Continuing without an address shows this alert and starts nothing.
        assertEquals("Please select a shipping address", ok().requireViewById<TextView>(android.R.id.message).text)
        assertEquals(null, shadowOf(checkout).nextStartedActivity)
    }

    @Test
    fun onlyTheThankYouPageGivesResultOk() {
        val webUrl = checkout(signIn())
        val web = open<WebViewActivity>("isFrom" to "checkout", "url" to webUrl)
        val view = web.requireViewById<WebView>(R.id.web_view)
        // onPageFinished is called by hand; the go-home button stays hidden for the checkout page
        // and appears for the page pay() lands on.
        shadowOf(view).webViewClient.onPageFinished(view, webUrl)
        assertEquals(View.GONE, web.v(R.id.go_to_home).visibility)
        shadowOf(view).webViewClient.onPageFinished(view, pay(webUrl))
        assertEquals(View.VISIBLE, web.v(R.id.go_to_home).visibility)
        web.v(R.id.go_to_home).performClick()
        // Confirming finishes the page with RESULT_OK, which only the thank-you page offers.
        ok()
        assertTrue(web.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
    }

    @Test
    fun paidOrderEmptiesTheBagButKeepsWishListAndRecentViews() {
        val webUrl = checkout(signIn())
        // Two bag lines; the wish list and recent views get one row each.
        listOf(1, 4).forEach { db.cartDataInsertOrUpdate(line(it, "39.0", "1")) }
        db.insertWishListData(line(2, "39.0", "1"))
        db.insertRecentViewData(line(5, "36.0", "1"))
        val web = open<WebViewActivity>("isFrom" to "checkout", "url" to webUrl)
        val view = web.requireViewById<WebView>(R.id.web_view)
        shadowOf(view).webViewClient.onPageFinished(view, pay(webUrl))
        web.v(R.id.go_to_home).performClick()
        ok()
        // A fresh bag shows the empty view after payment, while the other two tables keep their
        // rows.
        assertEquals(View.VISIBLE, openBag().v(R.id.no_data_found).visibility)
        assertEquals(1L, db.getWishListCount())
        assertEquals(1, db.getRecentView(10).size)
    }

    @Test
    fun policyPageIsThePrivacyPolicy() {
        TestServers.start()
        // No url is passed; the page picks its address from isFrom alone.
        val web = open<WebViewActivity>("isFrom" to "privacyPolicy")
        val view = web.requireViewById<WebView>(R.id.web_view)
        // The url is not loaded at once, so lastLoadedUrl is polled.
        TestServers.waitFor { shadowOf(view).lastLoadedUrl != null }
        assertTrue(shadowOf(view).lastLoadedUrl.endsWith("/policies/privacy-policy"))
        assertEquals(web.getString(R.string.more_privacy_policy), web.text(R.id.main_title))
    }

    /** The add/edit screen the book started: [fields] filled, saved, success confirmed. */
    private fun save(book: AddressActivity, fields: Map<Int, String>, check: (AddEditAddressActivity) -> Unit = {}) {
        // Reuses the intent the book started, so the edit screen gets whatever extras the book
        // set, such as the address being edited.
        val started = shadowOf(book).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(AddEditAddressActivity::class.java, started).setup().get()
        // Runs before any typing, so it sees the values the screen loaded.
        check(edit)
        fields.forEach { (id, value) -> (edit.v(id) as EditText).setText(value) }
        edit.v(R.id.add_address).performClick()
        ok()
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // Delivered by hand; callers then poll the list through rows().
        shadowOf(book).receiveResult(started, Activity.RESULT_OK, null)
    }

    /**
     * Waits until the adapter holds count rows and the empty view is shown only for zero.
     */
    private fun rows(book: AddressActivity, count: Int) =
        TestServers.waitFor { book.list().adapter!!.itemCount == count && book.v(R.id.no_data_found).visibility == if (count == 0) View.VISIBLE else View.GONE }

    @Test
    fun addressAddedAsDefaultThenEdited() {
        signIn()
        val book = open<AddressActivity>()
        rows(book, 0)
        book.v(R.id.add_address).performClick()
        save(book, mapOf(R.id.first_name to "Ann", R.id.last_name to "Lee", R.id.address1 to "1 Main St",
            R.id.city to "Pune", R.id.state_province to "MH", R.id.country_name to "India",
            R.id.phone_number to "9876543210", R.id.pin_code to "411001"))
        rows(book, 1)
        // The first address saved carries the default label.
        assertEquals(View.VISIBLE, book.list().row(0, R.id.default_label).visibility)

        book.list().row(0, R.id.edit).performClick()
        save(book, mapOf(R.id.city to "Mumbai")) {
            assertEquals("9876543210", it.text(R.id.phone_number))
            assertEquals("Update address", it.text(R.id.add_address))
        }
        // Editing replaces the address in place: still one row, now in Mumbai.
        TestServers.waitFor { book.list().adapter!!.itemCount == 1 && (book.list().row(0, R.id.address) as TextView).text.contains("Mumbai") }
    }

    @Test
    fun addressDeletedThenPicked() {
        val token = signIn()
        mutate(Query.addAddress(token, address("Pune")))
        mutate(Query.addAddress(token, address("Nashik")))
        val book = open<AddressActivity>()
        rows(book, 2)
        book.getAddressListApi(true) // a reload: its answer waits for the main thread
        Thread.sleep(1000)
        // The list is cleared when the reload begins, and with the main looper not run during the
        // sleep it stays empty.
        assertEquals(0, book.list().adapter!!.itemCount)
        // Once waitFor lets the answer through, both addresses are back.
        rows(book, 2)
        book.list().row(1, R.id.delete).performClick()
        ok()
        // Deleting takes two alerts, each pressed OK, before the list reloads.
        ok()
        rows(book, 1)
        // Tapping a row picks the address: the book finishes and returns it under "model".
        book.list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(book.isFinishing)
        // The Nashik row at position 1 was deleted, leaving Pune.
        assertEquals("Pune", shadowOf(book).resultIntent.getSerializableExtra("model", Storefront.MailingAddress::class.java)!!.city)
    }

    @Test
    fun rejectedTokenStopsTheSpinnerAndShowsTheEmptyBook() {
        TestServers.start()
        TinyDB(app).putString("token", "expired")
        val book = open<AddressActivity>()
        rows(book, 0)
        // The refresh spinner must stop even though the load was refused.
        assertFalse((book.v(R.id.swipe_to_refresh) as SwipeRefreshLayout).isRefreshing)
    }

    @Test
    fun addressFieldsAreCheckedInOrder() {
        val edit = open<AddEditAddressActivity>()
        val steps = listOf(R.id.first_name to R.string.please_enter_first_name, R.id.last_name to R.string.please_enter_last_name,
            R.id.address1 to R.string.please_enter_address_line1, R.id.city to R.string.please_enter_city,
            R.id.state_province to R.string.please_enter_state_province, R.id.country_name to R.string.please_select_country,
            R.id.phone_number to R.string.please_enter_phone_number, R.id.phone_number to R.string.please_enter_proper_mobile_number,
            R.id.pin_code to R.string.please_enter_postal_zip_code)
        // distinct because phone_number appears twice, once for an empty value and once for a
        // short one.
        val fields = steps.map { edit.v(it.first) as EditText }.distinct()
        for ((id, message) in steps) {
            // Errors are cleared each round, so exactly one field, the first still failing, shows
            // a message.
            fields.forEach { it.error = null }
            edit.v(R.id.add_address).performClick()
            // After each check, the failing field is filled: the empty phone gets "12" to reach
            // the length check, and every other field gets "9876543210".
            assertEquals(listOf(edit.getString(message)), fields.mapNotNull { it.error?.toString() })
            (edit.v(id) as EditText).setText(if (message == R.string.please_enter_phone_number) "12" else "9876543210")
        }
    }

    @Test
    fun paidOrderOpensStatusPage() {
        // Paying creates an order for the customer, which OrderActivity then lists.
        pay(checkout(signIn()))
        val orders = open<OrderActivity>()
        TestServers.waitFor { orders.list().adapter!!.itemCount == 1 }
        idle()
        // One variant-1 item at 39.0 USD.
        assertEquals("$39.00", (orders.list().row(0, R.id.total) as TextView).text)
        orders.list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(orders).nextStartedActivity
        // The row starts a page marked "orderDetail" with the order's url.
        assertEquals("orderDetail", started.getStringExtra("isFrom"))
        assertTrue(started.getStringExtra("url")!!.contains("/orders/"))
    }
}
