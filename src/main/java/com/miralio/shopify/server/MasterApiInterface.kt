package com.miralio.shopify.server

import com.shopify.buy3.Storefront

/** Result of a Storefront query; called on a network thread. */
interface MasterApiInterface {
    /**
     * MasterApi passes null as message.
     */
    fun onSuccess(response: Storefront.QueryRoot, message: String?)
    fun onFail(t: String?)
}
