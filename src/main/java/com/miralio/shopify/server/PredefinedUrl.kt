package com.miralio.shopify.server

import okhttp3.logging.HttpLoggingInterceptor

/**
 * Shop settings and contact details. The shop domain and the Storefront access token are read
 * from the system properties `shop.domain` and `shop.token` each time, with loopback defaults
 * that point at the Storefront stand-in.
 */
object PredefinedUrl {

    /**
     * A getter, so a property set at run time takes effect on the next read.
     */
    val SHOP_DOMAIN: String
        get() = System.getProperty("shop.domain", "localhost:8081")

    val API_KEY: String
        get() = System.getProperty("shop.token", "stand-in-storefront-token")

    /**
     * BASIC logs only the request and response lines, with no headers or bodies.
     */
    val OKHTTP_LOG_LEVEL = HttpLoggingInterceptor.Level.BASIC

    const val EMAIL = "hello@miralio-shop.example"
    const val COMPANY_NAME = "Miralio Shop"
    const val ADDRESS = "12 Harbour Lane, Port Miralio"
    const val PHONE_NUMBER = "+15550100"
}
