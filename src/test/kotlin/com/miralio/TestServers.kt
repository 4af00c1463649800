package com.miralio

import android.os.Looper
import com.miralio.shopify.ShopifyApp
import com.miralio.stubs.calendly.CalendlyServer
import com.miralio.stubs.storefront.StorefrontServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts both stand-in servers once per test JVM on free loopback ports and points the settings at them. */
object TestServers {
    private var storefront: StorefrontServer? = null
    private var calendly: CalendlyServer? = null

    @JvmStatic
    @Synchronized
    fun start() {
        if (storefront == null) {
            storefront = StorefrontServer.start(0)
            System.setProperty("shop.domain", "localhost:" + storefront!!.port)
            // the test's application was set up before the setting pointed here: build its client again
            ShopifyApp().setup(RuntimeEnvironment.getApplication())
        }
        if (calendly == null) {
            calendly = CalendlyServer.start(0)
            System.setProperty("calendly.url", "http://localhost:" + calendly!!.port + "/")
        }
    }

    /** Runs the main looper until [cond] holds: network answers arrive on OkHttp threads. */
    @JvmStatic
    fun waitFor(cond: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        error("timed out")
    }
}
