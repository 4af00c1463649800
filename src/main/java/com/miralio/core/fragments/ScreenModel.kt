package com.miralio.core.fragments

/**
 * Screen settings of a module: the user and event type addresses, and the Base64-encoded token.
 */
data class ScreenModel(val userUri: String?, val eventUri: String?, val token: String?)
