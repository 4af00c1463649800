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

    // Saves the language and returns the given context wrapped in it.
    fun setLocale(ctx: Context, lang: String): Context {
        // apply() writes in the background, while the returned context already uses lang.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LANGUAGE, lang).apply()
        return updateResources(ctx, lang)
    }

    // The context's own resources stay as they are: BaseActivity applies the returned context's
    // configuration as its override.
    private fun updateResources(ctx: Context, lang: String): Context {
        // This also changes the JVM default locale, so formatting outside this context follows the
        // new language.
        val locale = Locale(lang)
        Locale.setDefault(locale)
        // The configuration is copied, so the context's own configuration object is left
        // unchanged.
        val config = Configuration(ctx.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return ctx.createConfigurationContext(config)
    }
}
