package com.miralio.shopify.server

import com.shopify.buy3.Storefront

/** Result of a Storefront mutation; called on a network thread. */
interface MasterMutationApiInterface {
    /**
     * MasterApi passes null as message.
     */
    fun onSuccess(response: Storefront.Mutation, message: String?)
    fun onFail(t: String?)
}
