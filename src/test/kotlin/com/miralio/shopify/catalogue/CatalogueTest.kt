/*
 * Robolectric tests that drive the product list, the product page and the recent-views screen
 * against the servers TestServers starts before each test. Each test then checks both the views
 * and what DatabaseHelper and TinyDB hold afterwards. The helpers build an activity through setup,
 * then block in TestServers.waitFor until a view shows that the network answer has been applied: a
 * filled price on the product page, or a stopped refresh spinner on the list. Rows of a
 * RecyclerView are reached by laying the list out by hand, and option or tag chips are read as the
 * TextView children of a row's chip group.
 */
package com.miralio.shopify.catalogue

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.miralio.TestServers
import com.miralio.shopify.R
import com.miralio.shopify.activity.ProductDetailActivity
import com.miralio.shopify.activity.ProductListActivity
import com.miralio.shopify.activity.RecentViewProductActivity
import com.miralio.shopify.database_helper.DatabaseHelper
import com.miralio.shopify.model.ProductDetailModel
import com.miralio.shopify.model.TagsModel
import com.miralio.shopify.utils.TinyDB
import com.miralio.shopify.utils.decimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Product list (sort, tag filter, paging), product page (variants, stock, bag, wish list) and recent views. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    /**
     * A getter rather than a stored value, so each read returns the application Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fresh DatabaseHelper on each access. It opens the same application's database, so it sees
     * what the activities under test wrote.
     */
    private val db get() = DatabaseHelper(app)

    @Before
    fun start() {
        TestServers.start()
        // The currency code is stored before any screen is built, and the price assertions below
        // expect dollar amounts such as "$39.00".
        TinyDB(app).putCurrencyCode("USD")
    }

    /**
     * Built through setup, so the activity is created, started and resumed. The wait then holds
     * until the original price has text, which is the sign used here that the product answer has
     * been shown. Callers can read name, prices and options right after it returns.
     */
    private fun detail(intent: Intent): ProductDetailActivity {
        val a = Robolectric.buildActivity(ProductDetailActivity::class.java, intent).setup().get()
        TestServers.waitFor { a.v<TextView>(R.id.original_price).text.isNotEmpty() }
        return a
    }

    private fun product(n: Int) = Intent(app, ProductDetailActivity::class.java).putExtra("productId", "gid://shopify/Product/$n")

    /**
     * The non-null assertion makes a missing view fail at the lookup itself, not at a later use of
     * the view.
     */
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Activity.v(id: Int): T = window.decorView.v(id)
    private fun text(v: View, id: Int) = v.v<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    /**
     * The decor view of the most recently shown dialog; it throws if no dialog has been shown or
     * the dialog has no window.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun row(rv: RecyclerView, position: Int): View {
        // Robolectric does not lay views out on its own, so the list is measured and laid out in a
        // 1000 by 8000 box before each lookup. Only positions bound within that height get a view
        // holder; any other position makes the non-null assertion throw.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 8000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The chips (option values or tags) of a row. */
    private fun chips(rv: RecyclerView, position: Int): List<TextView> {
        val group = row(rv, position).v<ViewGroup>(R.id.chip_group)
        // Each child of the chip group is cast to TextView; a child of any other type throws a
        // ClassCastException.
        return (0 until group.childCount).map { group.getChildAt(it) as TextView }
    }

    private fun options(a: Activity) = a.v<RecyclerView>(R.id.recycler_view_option)
    private fun selected(a: Activity) =
        (0 until options(a).adapter!!.itemCount).map { chips(options(a), it).single { c -> c.isSelected }.text.toString() }
    /**
     * Clicks the only chip in option row `option` whose text equals `value`; it throws when no
     * chip or several chips match.
     */
    private fun tap(a: Activity, option: Int, value: String) = chips(options(a), option).single { it.text == value }.performClick()

    private fun alertMessage(): String {
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The alert is dismissed once its message is read, so each call consumes the alert that
        // the preceding click raised.
        return alert.findViewById<TextView>(android.R.id.message)!!.text.toString().also { alert.dismiss() }
    }

    private fun list(type: String): ProductListActivity {
        // The product type doubles as the screen title, which productListSortsAndOpensProduct
        // reads back from main_title.
        val intent = Intent(app, ProductListActivity::class.java).putExtra("productType", type).putExtra("title", type)
        val a = Robolectric.buildActivity(ProductListActivity::class.java, intent).setup().get()
        waitLoaded(a)
        return a
    }

    private fun waitLoaded(a: ProductListActivity) =
        TestServers.waitFor { !a.v<SwipeRefreshLayout>(R.id.swipe_to_refresh).isRefreshing }

    /**
     * Reads the activity's data list rather than the rows, so the counts include products that are
     * not laid out.
     */
    private fun titles(a: ProductListActivity) = a.arrayList!!.map { it.title }

    @Test
    fun productListSortsAndOpensProduct() {
        val a = list("Shoes")
        assertEquals("Shoes", text(a, R.id.main_title))
        // The first page of Shoes holds eight products.
        assertEquals(8, titles(a).size)
        a.v<View>(R.id.shorting_layout).performClick()
        // The order before the sort choice, kept to show that picking a sort does not change the
        // list by itself.
        val shown = titles(a)
        dialog().v<View>(R.id.by_high_selling).performClick()
        // A second of wall time lets the sorted answer reach the app before the unchanged list is
        // checked.
        Thread.sleep(1000)
        assertEquals(shown, titles(a)) // the answer waits for the main thread
        waitLoaded(a)
        // After the by_high_selling row is tapped and the list reloads, the sort label reads the
        // by_higher_price string, and Chelsea Boot then Derby Shoe lead the list.
        assertEquals(a.getString(R.string.by_higher_price), text(a, R.id.shorting_title))
        assertEquals(listOf("Chelsea Boot", "Derby Shoe"), titles(a).take(2))
        val rv = a.v<RecyclerView>(R.id.recycler_view)
        assertEquals("Chelsea Boot", text(row(rv, 0), R.id.name))
        // Prices show the currency symbol and two decimals.
        assertEquals("$149.00", text(row(rv, 0), R.id.price))
        row(rv, 0).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ProductDetailActivity::class.java.name, next.component?.className)
        // The product page receives the product's ID in string form as its productId extra.
        assertEquals(a.arrayList!![0].id.toString(), next.getStringExtra("productId"))
    }

    @Test
    fun tagFilterBuildsOrStringKeepsSelectionAndResets() {
        val a = list("Shoes")
        // The filter dialog is only checked after TinyDB holds a non-empty "tagList". Until then
        // there are no tags for the dialog to show.
        TestServers.waitFor { TinyDB(app).getTagList("tagList", TagsModel::class.java)!!.isNotEmpty() }
        // Each call taps the filter button, which opens the dialog again, and returns the tag
        // chips from its first row.
        fun dialogTags(): List<TextView> {
            a.v<View>(R.id.filter_layout).performClick()
            return chips(dialog().v(R.id.recycler_view_option), 0)
        }
        dialogTags().filter { it.text == "leather" || it.text == "sale" }.forEach { it.performClick() }
        dialog().v<View>(R.id.apply_layout).performClick()
        // With leather and sale applied, six of the eight Shoes titles remain and Running Shoe is
        // gone.
        TestServers.waitFor { titles(a).size == 6 }
        assertFalse("Running Shoe" in titles(a))
        // Reopening the dialog shows exactly the applied tags as selected.
        assertEquals(listOf("leather", "sale"), dialogTags().filter { it.isSelected }.map { it.text.toString() }.sorted())
        // a pick and a reset closed without applying leave the applied tags
        chips(dialog().v(R.id.recycler_view_option), 0).single { it.text == "sport" }.performClick()
        dialog().v<View>(R.id.reset_layout).performClick()
        ShadowDialog.getLatestDialog().dismiss()
        dialogTags()
        dialog().v<View>(R.id.apply_layout).performClick()
        waitLoaded(a)
        // The dialog was reopened and applied without changes, and the count is still six, so the
        // dismissed pick and reset did not replace the applied tags.
        assertEquals(6, titles(a).size)
        dialogTags()
        dialog().v<View>(R.id.reset_layout).performClick()
        dialog().v<View>(R.id.apply_layout).performClick()
        // A reset followed by Apply drops every tag, and the unfiltered eight titles come back.
        TestServers.waitFor { titles(a).size == 8 }
    }

    @Test
    fun pagingStopsAtLastPage() {
        val a = list("Bags")
        // Bags fits on one page, so the first answer already reports that no next page exists.
        assertFalse(a.hasNextProductPage)
        val rv = a.v<RecyclerView>(R.id.recycler_view)
        // The list scrolls to the last of the seven rows, lays it out, and then scrolls past it.
        // That is where a further page would be requested.
        rv.scrollToPosition(6); row(rv, 6); rv.scrollBy(0, 500)
        // No request starts: the spinner stays off and the count stays at seven.
        assertFalse(a.v<SwipeRefreshLayout>(R.id.swipe_to_refresh).isRefreshing)
        assertEquals(7, titles(a).size)
    }

    @Test
    fun productPageShowsVariantAndAddsToBagAndWishList() {
        val a = detail(product(1))
        assertEquals("Oxford Shirt", text(a, R.id.name))
        assertEquals("$39.00", text(a, R.id.original_price))
        val compare = a.v<TextView>(R.id.compare_price)
        assertEquals("$49.00", compare.text.toString())
        // The compare-at price is drawn struck through.
        assertTrue(compare.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // With no option chosen yet, the first value of each option is selected.
        assertEquals(listOf("White", "S"), selected(a))
        assertEquals(6, a.v<RecyclerView>(R.id.recycler_view_image).adapter!!.itemCount)
        // Similar products arrive after the product itself, so their section is waited for
        // separately.
        TestServers.waitFor { a.v<View>(R.id.similar_product_layout).visibility == View.VISIBLE }
        // Opening the product page stores it as a recent view in the local database.
        assertEquals("Oxford Shirt", db.getRecentView(10)[0].title)

        a.v<View>(R.id.wish_list).performClick()
        // One tap both stores the product ID in the wish list table and marks the heart view
        // selected.
        assertTrue(db.isWishList("gid://shopify/Product/1") && a.v<View>(R.id.wish_list).isSelected)
        a.v<View>(R.id.add_to_card).performClick()
        assertEquals(a.getString(R.string.product_added_to_your_bag), alertMessage())
        a.v<View>(R.id.add_to_card).performClick()
        alertMessage()
        // Adding the same variant twice leaves one bag line whose quantity, stored as text, is
        // "2".
        assertEquals("2", db.getCartList().single().quantity)

        a.v<View>(R.id.description_btn).performClick()
        assertEquals("A crisp button-down shirt in breathable cotton.", text(dialog(), R.id.description_txt))
    }

    @Test
    fun chosenOptionsPriceTheirVariantAndTheBagReopensIt() {
        val a = detail(product(10)) // Running Shoe: Color Blue|Grey x Size 41|42|43, prices differ per variant
        // The default variant Blue / 41 costs $110.00.
        assertEquals("$110.00", text(a, R.id.original_price))
        tap(a, 0, "Grey")
        assertEquals("$105.00", text(a, R.id.original_price))
        tap(a, 1, "43")
        // The price follows the chosen pair of values: Grey / 41 is $105.00, and after the size
        // changes, Grey / 43 is $112.00.
        assertEquals("$112.00", text(a, R.id.original_price))
        a.v<View>(R.id.add_to_card).performClick()
        alertMessage()
        val bagged = db.getCartList().single()
        // The bag line stores the chosen values in option order, joined by a comma.
        assertEquals("Grey,43", bagged.optionsString)
        // Opening the bag line, passed as the "model" extra, brings back both the selection and
        // that variant's price.
        val again = detail(Intent(app, ProductDetailActivity::class.java).putExtra("model", bagged))
        assertEquals(listOf("Grey", "43"), selected(again))
        assertEquals("$112.00", text(again, R.id.original_price))
    }

    @Test
    fun outOfStockVariantIsRefusedAndOptionsReset() {
        val a = detail(product(1)) // Oxford Shirt, White / L has no stock
        tap(a, 1, "L")
        a.v<View>(R.id.add_to_card).performClick()
        // Adding White / L, which has no stock, is refused with the not-available message.
        assertEquals(a.getString(R.string.selected_product_quantity_not_available), alertMessage())
        // The refusal puts the options back to the first values.
        assertEquals(listOf("White", "S"), selected(a))
        assertTrue(db.getCartList().isEmpty())
        tap(a, 0, "Blue")
        a.v<View>(R.id.add_to_card).performClick()
        assertEquals(a.getString(R.string.product_added_to_your_bag), alertMessage())
        // Blue is tapped after the reset, so the size is still S and the bag line is "Blue,S".
        assertEquals("Blue,S", db.getCartList().single().optionsString)
    }

    @Test
    fun refusedVariantGivesWayToTheResetOnesPriceAndBagLine() {
        val a = detail(product(10)) // Running Shoe: Blue / 43 ($115.00) has no stock, Blue / 41 is $110.00
        tap(a, 1, "43")
        assertEquals("$115.00", text(a, R.id.original_price))
        a.v<View>(R.id.add_to_card).performClick()
        alertMessage()
        // After Blue / 43 is refused at $115.00, the reset Blue / 41 shows its own price of
        // $110.00.
        assertEquals("$110.00", text(a, R.id.original_price))
        a.v<View>(R.id.add_to_card).performClick()
        assertEquals(a.getString(R.string.product_added_to_your_bag), alertMessage())
        // The added line records the reset variant, Blue,41 at 110.00, not the refused one.
        assertEquals(listOf("Blue,41", "110.00"), db.getCartList().single().let { listOf(it.optionsString, it.price?.decimal()) })
    }

    @Test
    fun recentViewsListNewestFirstAndReopenProduct() {
        detail(product(1))
        // The short pause keeps the two visits from sharing a timestamp, so the newest-first order
        // has something to sort by.
        Thread.sleep(5)
        detail(product(22)) // Duffel Bag
        val a = Robolectric.buildActivity(RecentViewProductActivity::class.java).setup().get()
        val rv = a.v<RecyclerView>(R.id.recycler_view)
        assertEquals(2, rv.adapter!!.itemCount)
        assertEquals("Duffel Bag", text(row(rv, 0), R.id.name))
        // The newest visit, Duffel Bag, comes first with its price formatted in dollars.
        assertEquals("$65.00", text(row(rv, 0), R.id.price))
        row(rv, 1).performClick()
        val next = shadowOf(a).nextStartedActivity
        // A recent-view row opens the product page with the stored ProductDetailModel as its
        // "model" extra, not with a productId.
        assertEquals("gid://shopify/Product/1", next.getParcelableExtra("model", ProductDetailModel::class.java)?.productId)
        assertEquals("Oxford Shirt", text(detail(next), R.id.name))
    }
}
