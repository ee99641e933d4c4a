package com.elvovik.manage.agency.backend

import android.content.Context
import android.content.res.Configuration
import android.preference.PreferenceManager

import java.util.Locale

/**
 * Applies the language stored under the "lang" preference: "en", "zh-rHK", "zh-rCN", or any other
 * language code (the device default) as a plain Locale.
 */
object LocaleHelper {

    fun setLocale(context: Context, lang: String?): Context {
        // "zh-rHK" is the resource qualifier form; the Locale needs language and region apart.
        val parts = (lang ?: Locale.getDefault().language).split("-r")
        val locale = if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // The application's resources, not this context's: an activity's come from an earlier
        // createConfigurationContext, whose cached per-locale resources must keep their locale.
        context.applicationContext.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context.createConfigurationContext(config)
    }

    fun onAttach(context: Context): Context {
        val lang = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", Locale.getDefault().language)
        return setLocale(context, lang)
    }
}
