/*
 * Builds an Android Settings delegate from a SharedPreferences file named paopao_prefs, opened in
 * MODE_PRIVATE so only this app can use it.
 */
package com.telravo.app.core.storage

import android.content.Context

import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings

fun createSettings(context: Context): Settings {
    val sharedPref = context.getSharedPreferences("paopao_prefs", Context.MODE_PRIVATE)
    return SharedPreferencesSettings(sharedPref)
}
