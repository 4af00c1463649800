/*
 * Keeps one process-wide storefront GraphClient and the application context in companion state.
 * onCreate calls setup, which stores the context, enables vector drawables from resources, plants
 * a debug log tree and builds the client; graphClient() then returns the cached instance or builds
 * one.
 */
package com.miralio.shopify

import android.app.Application
import android.content.Context
import android.graphics.drawable.Drawable

import androidx.appcompat.app.AppCompatDelegate

import com.miralio.shopify.server.PredefinedUrl
import com.shopify.buy3.GraphClient

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import timber.log.Timber

class ShopifyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        setup(this)
    }

    fun setup(context: Context) {
        ShopifyApp.context = context
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Timber.plant(Timber.DebugTree())
        createGraphClient()
    }

    companion object {

        private var graphClient: GraphClient? = null
        private var context: Context? = null
        var image: Drawable? = null

        fun graphClient(): GraphClient {
            return graphClient ?: createGraphClient()
        }

        /**
         * Needs setup to have stored the context first, since context!! throws otherwise; each
         * call replaces the cached client, and network traffic is logged at the level
         * PredefinedUrl gives.
         */
        private fun createGraphClient(): GraphClient {
            val okHttpClient = OkHttpClient.Builder()
                    .addNetworkInterceptor(HttpLoggingInterceptor().setLevel(PredefinedUrl.OKHTTP_LOG_LEVEL))
                    .build()

            graphClient = GraphClient.build(context!!, PredefinedUrl.SHOP_DOMAIN, PredefinedUrl.API_KEY, {
                httpClient = okHttpClient
            }, null)
            return graphClient!!
        }
    }
}
