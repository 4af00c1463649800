/*
 * Opens the web address passed in the "url" intent extra inside a WebView, under a themed toolbar
 * whose navigation button closes the screen. JavaScript is enabled, and a custom WebViewClient
 * checks every history update, closing the screen and calling CalendlyConstants.fetchEvents() once
 * a matching address is reached.
 */
package com.miralio.calendly.ui.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.miralio.calendly.R
import com.miralio.calendly.constants.CalendlyConstants
import com.miralio.core.coreui.Theme

class CalendlyWebActivity : AppCompatActivity() {

    var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activitiy_calendly_web)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setBackgroundColor(Theme.primaryColor)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        webView = findViewById(R.id.web_view)
        val settings = webView?.settings
        settings?.javaScriptEnabled = true
        webView?.webViewClient = mWebViewClient

        // With no "url" extra nothing is loaded and the page stays blank.
        val link = intent?.getStringExtra("url")
        link?.let {
            webView?.loadUrl(it)
        }
    }

    /**
     * This is a property initializer, so it runs at construction, before onCreate assigns it to
     * the WebView.
     */
    private val mWebViewClient: WebViewClient = object : WebViewClient() {
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            // An "/invitees/" page means the booking is done: close and refresh the event list
            if (url != null && url.contains("/invitees/")) {
                finish()
                // finish() only schedules closing the screen, so this call still runs right after
                // it.
                CalendlyConstants.fetchEvents()
            }
        }
    }

}
