/*
 * Checks the GraphQL text that Query.productListQuery builds for a product type. Each localized
 * sort label must turn into a sortKey and reverse pair, and no label must leave sortKey out. The
 * second test sends a built query through MasterApi to the servers TestServers starts, then waits
 * for the callback. It then checks the product order, the tags and the currency of the presentment
 * price.
 */
package com.miralio.shopify

import com.miralio.TestServers
import com.miralio.shopify.server.MasterApi
import com.miralio.shopify.server.MasterApiInterface
import com.miralio.shopify.utils.Query
import com.shopify.buy3.Storefront
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the product list query asks for its order and its filter, which the screen jobs don't show. */
@RunWith(RobolectricTestRunner::class)
class QueryTest {
    /**
     * A getter, so each use reads the application Robolectric holds for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() = TestServers.start()

    @Test
    fun localizedSortNamesPickSortKeys() {
        // Keys are string resource ids passed in as localized text, so the mapping is tested
        // through the same labels the screen offers; only the higher-price label gives
        // reverse:true.
        mapOf(
            R.string.by_name to "sortKey:TITLE,reverse:false",
            R.string.by_most_selling to "sortKey:BEST_SELLING,reverse:false",
            R.string.by_higher_price to "sortKey:PRICE,reverse:true",
            R.string.by_lower_price to "sortKey:PRICE,reverse:false"
        ).forEach { (name, args) ->
            val query = Query.productListQuery(app, "Shoes", null, app.getString(name), null, "EUR").toString()
            // The whole query is the failure message, so a mismatch shows what was built.
            assertTrue(query, query.contains(args))
        }
        // No sort chosen yet: the shop's own order.
        assertFalse(Query.productListQuery(app, "Shoes", null, null, null, "EUR").toString().contains("sortKey"))
    }

    @Test
    fun productListKeepsTypeAndAnyFilterTagSortedByPriceInPresentmentCurrency() {
        // Stays null until the success callback fills it, which is what waitFor polls on.
        var products: List<Storefront.Product>? = null
        val query = Query.productListQuery(
            app, "Shoes", null, app.getString(R.string.by_higher_price), "tag:leather OR tag:sport", "EUR"
        )
        MasterApi(query, object : MasterApiInterface {
            override fun onSuccess(response: Storefront.QueryRoot, message: String?) {
                products = response.products.edges.map { it.node }
            }

            override fun onFail(t: String?) = error(t ?: "fail")
        })
        TestServers.waitFor { products != null }

        // The shoes of shop.json tagged leather or sport, by lowest price, highest first.
        assertEquals(
            listOf("Chelsea Boot", "Derby Shoe", "Loafer", "Running Shoe", "Leather Sneaker", "Trail Sandal"),
            products!!.map { it.title }
        )
        // Each product must carry one of the two filter tags, and its first variant's first
        // presentment price must be in EUR, the currency passed last.
        products!!.forEach {
            assertTrue(it.tags.any { tag -> tag == "leather" || tag == "sport" })
            val price = it.variants.edges[0].node.presentmentPrices.edges[0].node.price
            assertEquals(Storefront.CurrencyCode.EUR, price.currencyCode)
        }
    }
}
