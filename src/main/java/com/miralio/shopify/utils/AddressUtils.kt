package com.miralio.shopify.utils

import com.shopify.buy3.Storefront

/**
 * Joins the address lines into one line: street lines, city, province, country and zip, skipping
 * empty parts.
 */
fun Storefront.MailingAddress.mergeAddress(): String =
    listOf(address1, address2, city, province, country, zip)
        .filter { !it.isNullOrBlank() }
        .joinToString(", ")

// Same JVM signature as the extension above, hence the other name.
@JvmName("mergeAddressOf")
fun mergeAddress(address: Storefront.MailingAddress): String = address.mergeAddress()
