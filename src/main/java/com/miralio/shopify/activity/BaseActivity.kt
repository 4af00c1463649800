/*
 * Applies the saved language to every subclass: attachBaseContext wraps the base context with
 * LocaleHelper.setLocale and applies its configuration, and onCreate switches the window to
 * right-to-left for "ar" and records the language in selectedLang.
 */
package com.miralio.shopify.activity

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.miralio.shopify.utils.LocaleHelper

open class BaseActivity : AppCompatActivity() {
    var selectedLang: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LocaleHelper.getLanguage(this) != null) {
            if (LocaleHelper.getLanguage(this) == "ar") {
                this.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
        selectedLang = LocaleHelper.getLanguage(this)
    }

    override fun attachBaseContext(newBase: Context) {
        val localized = LocaleHelper.setLocale(newBase)
        super.attachBaseContext(localized)
        applyOverrideConfiguration(localized.resources.configuration)
    }

}
