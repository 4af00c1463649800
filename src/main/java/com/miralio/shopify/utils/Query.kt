package com.miralio.shopify.utils

import android.content.Context
import com.miralio.shopify.R
import com.shopify.buy3.Storefront
import com.shopify.buy3.Storefront.CurrencyCode
import com.shopify.buy3.Storefront.ProductSortKeys
import com.shopify.graphql.support.ID

/**
 * Builds the Storefront API queries and mutations the screens send through MasterApi.
 * Lists are paged by cursor, PAGE_SIZE items at a time; prices are asked for in the presentment
 * currency given by the caller.
 */
object Query {

    private const val PAGE_SIZE = 20

    // ---- account ----

    fun loginQuery(email: String, password: String): Storefront.MutationQuery =
        Storefront.mutation { m ->
            m.customerAccessTokenCreate(Storefront.CustomerAccessTokenCreateInput(email, password)) { p ->
                p.customerAccessToken { it.accessToken().expiresAt() }
                    .customerUserErrors { userErrorFields(it) }
            }
        }

    fun registerQuery(
        firstName: String, lastName: String, email: String, password: String, phone: String?
    ): Storefront.MutationQuery {
        val input = Storefront.CustomerCreateInput(email, password)
            .setFirstName(firstName).setLastName(lastName).setPhone(phone)
        return Storefront.mutation { m ->
            m.customerCreate(input) { p ->
                p.customer { customerFields(it) }.customerUserErrors { userErrorFields(it) }
            }
        }
    }

    fun resetPasswordQuery(email: String): Storefront.MutationQuery =
        Storefront.mutation { m ->
            m.customerRecover(email) { p -> p.customerUserErrors { userErrorFields(it) } }
        }

    fun updateProfileQuery(
        token: String, firstName: String, lastName: String, email: String, phone: String?
    ): Storefront.MutationQuery {
        val input = Storefront.CustomerUpdateInput()
            .setFirstName(firstName).setLastName(lastName).setEmail(email).setPhone(phone)
        return Storefront.mutation { m ->
            m.customerUpdate(token, input) { p ->
                p.customer { customerFields(it) }.customerUserErrors { userErrorFields(it) }
            }
        }
    }

    fun customerQuery(token: String): Storefront.QueryRootQuery =
        Storefront.query { root -> root.customer(token) { customerFields(it) } }

    fun orderListQuery(token: String, cursor: String?): Storefront.QueryRootQuery =
        Storefront.query { root ->
            root.customer(token) { c ->
                c.orders({ it.first(PAGE_SIZE).after(cursor) }) { orders ->
                    orders.pageInfo { it.hasNextPage() }.edges { e ->
                        e.cursor().node { o ->
                            o.id().name().orderNumber().processedAt().statusUrl()
                                .totalPriceV2 { moneyFields(it) }
                        }
                    }
                }
            }
        }

    // ---- addresses ----

    /** The customer's default address id and one page of addresses after [cursor]. */
    fun addressList(token: String, cursor: String?): Storefront.QueryRootQuery =
        Storefront.query { root ->
            root.customer(token) { c ->
                c.defaultAddress { it.id() }
                    .addresses({ it.first(PAGE_SIZE).after(cursor) }) { addresses ->
                        addresses.pageInfo { it.hasNextPage() }.edges { e ->
                            e.cursor().node { addressFields(it) }
                        }
                    }
            }
        }

    fun addAddress(token: String, input: Storefront.MailingAddressInput): Storefront.MutationQuery =
        Storefront.mutation { m ->
            m.customerAddressCreate(token, input) { p ->
                p.customerAddress { addressFields(it) }.customerUserErrors { userErrorFields(it) }
            }
        }

    fun updateAddress(
        token: String, addressId: String, input: Storefront.MailingAddressInput
    ): Storefront.MutationQuery =
        Storefront.mutation { m ->
            m.customerAddressUpdate(token, ID(addressId), input) { p ->
                p.customerAddress { addressFields(it) }.customerUserErrors { userErrorFields(it) }
            }
        }

    fun deleteAddress(token: String, addressId: String?): Storefront.MutationQuery =
        Storefront.mutation { m ->
            m.customerAddressDelete(addressId?.let { ID(it) }, token) { p ->
                p.deletedCustomerAddressId().customerUserErrors { userErrorFields(it) }
            }
        }

    fun defaultAddressQuery(token: String, addressId: ID): Storefront.MutationQuery =
        Storefront.mutation { m ->
            m.customerDefaultAddressUpdate(token, addressId) { p ->
                p.customer { c -> c.id().defaultAddress { it.id() } }
                    .customerUserErrors { userErrorFields(it) }
            }
        }

    // ---- checkout ----

    fun checkoutQuery(input: Storefront.CheckoutCreateInput): Storefront.MutationQuery =
        Storefront.mutation { m ->
            m.checkoutCreate(input) { p ->
                p.checkout { it.id().webUrl() }.checkoutUserErrors { it.field().message() }
            }
        }

    fun finalCheckoutQuery(token: String, checkoutId: ID?): Storefront.MutationQuery =
        Storefront.mutation { m ->
            m.checkoutCustomerAssociateV2(checkoutId, token) { p ->
                p.checkout { it.id().webUrl() }.checkoutUserErrors { it.field().message() }
            }
        }

    // ---- products ----

    /** One product by id, with every variant and its price in [currencyCode]. */
    fun productDetailQuery(productId: String, currencyCode: String): Storefront.QueryRootQuery =
        Storefront.query { root ->
            root.node(ID(productId)) { n ->
                n.onProduct { p ->
                    productFields(p, 250, currencyCode).description().options { it.name().values() }
                }
            }
        }

    /** Products matching a search text such as `tag:a OR tag:b`, in the store's default order. */
    fun productSearchQuery(search: String?, cursor: String?, currencyCode: String): Storefront.QueryRootQuery =
        Storefront.query { root ->
            root.products({ it.first(PAGE_SIZE).after(cursor).query(search) }) { productPage(it, currencyCode) }
        }

    /**
     * One page of the products of [productType], narrowed by the tag [filter] (`tag:a OR tag:b`),
     * in the order named by [sortBy], one of the localized sort names.
     */
    fun productListQuery(
        ctx: Context?, productType: String?, cursor: String?, sortBy: String?, filter: String?,
        currencyCode: String
    ): Storefront.QueryRootQuery {
        val search = listOfNotNull(productType?.let { "product_type:$it" }, filter?.let { "($it)" })
            .joinToString(" AND ")
        val sort: Pair<ProductSortKeys, Boolean>? = when (sortBy) {
            null -> null
            ctx?.getString(R.string.by_name) -> ProductSortKeys.TITLE to false
            ctx?.getString(R.string.by_most_selling) -> ProductSortKeys.BEST_SELLING to false
            ctx?.getString(R.string.by_higher_price) -> ProductSortKeys.PRICE to true
            ctx?.getString(R.string.by_lower_price) -> ProductSortKeys.PRICE to false
            else -> null
        }
        return Storefront.query { root ->
            root.products({ a ->
                a.first(PAGE_SIZE).after(cursor).query(search)
                sort?.let { a.sortKey(it.first).reverse(it.second) }
            }) { productPage(it, currencyCode) }
        }
    }

    fun productTagsQuery(): Storefront.QueryRootQuery =
        Storefront.query { root -> root.productTags(250) { c -> c.edges { it.node() } } }

    fun productTypesQuery(): Storefront.QueryRootQuery =
        Storefront.query { root -> root.productTypes(250) { c -> c.edges { it.node() } } }

    // ---- shop ----

    fun privacyPolicyQuery(): Storefront.QueryRootQuery =
        Storefront.query { root -> root.shop { s -> s.privacyPolicy { it.title().url() } } }

    fun currencyListQuery(): Storefront.QueryRootQuery =
        Storefront.query { root ->
            root.shop { s -> s.paymentSettings { it.currencyCode().enabledPresentmentCurrencies() } }
        }

    // ---- shared selections ----

    private fun productPage(
        page: Storefront.ConnectionQuery<Storefront.ProductQuery>, currencyCode: String
    ) {
        page.pageInfo { it.hasNextPage() }.edges { e ->
            e.cursor().node { productFields(it, 1, currencyCode) }
        }
    }

    /** A product card: title, tags, lowest price and the first [variants] variants. */
    private fun productFields(
        p: Storefront.ProductQuery, variants: Int, currencyCode: String
    ): Storefront.ProductQuery =
        p.id().title().tags().priceRange { r -> r.minVariantPrice { moneyFields(it) } }
            .variants({ it.first(variants) }) { c ->
                c.edges { e -> e.node { variantFields(it, currencyCode) } }
            }

    private fun variantFields(v: Storefront.ProductVariantQuery, currencyCode: String) {
        v.id().title().quantityAvailable()
            .image { it.transformedSrc() }
            .priceV2 { moneyFields(it) }
            .compareAtPriceV2 { moneyFields(it) }
            .selectedOptions { it.name().value() }
            .presentmentPrices({
                it.first(1).presentmentCurrencies(listOf(CurrencyCode.fromGraphQl(currencyCode)))
            }) { c ->
                c.edges { e ->
                    e.node { pair -> pair.price { moneyFields(it) }.compareAtPrice { moneyFields(it) } }
                }
            }
    }

    private fun moneyFields(m: Storefront.MoneyV2Query) {
        m.amount().currencyCode()
    }

    private fun customerFields(c: Storefront.CustomerQuery) {
        c.id().firstName().lastName().email().phone()
    }

    private fun addressFields(a: Storefront.MailingAddressQuery) {
        a.id().firstName().lastName().company().address1().address2().city().province()
            .country().zip().phone()
    }

    private fun userErrorFields(e: Storefront.UserErrorQuery) {
        e.field().message()
    }
}
