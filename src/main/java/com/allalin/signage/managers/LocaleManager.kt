package com.allalin.signage.managers

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleManager {
    /**
     * Returns a context whose resources use the given language code ("en", "ru", "de").
     */
    fun setLocale(context: Context, language: String): Context {
        val locale = Locale(language)
        // Copies the current configuration, so only the locale and layout direction change; the
        // passed context keeps its own resources.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }
}
