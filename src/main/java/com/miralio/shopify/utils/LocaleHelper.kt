package com.miralio.shopify.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    private const val PREFS = "locale_helper"
    private const val LANGUAGE = "language"

    // The saved language, "en" until the user picks another one.
    fun getLanguage(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LANGUAGE, "en")

    // Wraps the base context with the saved locale (BaseActivity.attachBaseContext).
    fun setLocale(base: Context): Context = updateResources(base, getLanguage(base) ?: "en")

    // Saves the language and applies it to the resources of the given context.
    fun setLocale(ctx: Context, lang: String): Context {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LANGUAGE, lang).apply()
        return updateResources(ctx, lang)
    }

    // The app resources are updated too, because BaseActivity applies the base configuration
    // again as an override after attaching.
    @Suppress("DEPRECATION")
    private fun updateResources(ctx: Context, lang: String): Context {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration(ctx.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        ctx.resources.updateConfiguration(config, ctx.resources.displayMetrics)
        return ctx.createConfigurationContext(config)
    }
}
