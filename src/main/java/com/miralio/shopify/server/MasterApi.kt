package com.miralio.shopify.server

import com.miralio.shopify.ShopifyApp
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.Storefront

/**
 * Sends a Storefront query or mutation through ShopifyApp's GraphClient as soon as it is built.
 * The answer reaches the listener on a network thread: onSuccess with the response data, or
 * onFail with the message of the GraphQL errors or of the transport failure.
 */
class MasterApi {

    /**
     * The request starts inside the constructor. The instance holds nothing and need not be kept.
     */
    constructor(query: Storefront.QueryRootQuery, listener: MasterApiInterface) {
        ShopifyApp.graphClient().queryGraph(query).enqueue {
            deliver(it, listener::onSuccess, listener::onFail)
        }
    }

    constructor(query: Storefront.MutationQuery, listener: MasterMutationApiInterface) {
        ShopifyApp.graphClient().mutateGraph(query).enqueue {
            deliver(it, listener::onSuccess, listener::onFail)
        }
    }

    private fun <T> deliver(
        result: GraphCallResult<T>,
        onSuccess: (T, String?) -> Unit,
        onFail: (String?) -> Unit
    ) {
        when (result) {
            is GraphCallResult.Success -> {
                val data = result.response.data
                // Any GraphQL error counts as a failure, even with partial data. All error
                // messages are joined with ", ".
                if (result.response.hasErrors || data == null) {
                    onFail(result.response.errors.joinToString { it.message() })
                } else {
                    // The message is always null on success.
                    onSuccess(data, null)
                }
            }
            is GraphCallResult.Failure -> onFail(result.error.message)
        }
    }
}
