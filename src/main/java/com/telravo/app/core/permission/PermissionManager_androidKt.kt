package com.telravo.app.core.permission

import androidx.activity.ComponentActivity

/**
 * Detect if the activity is in night/dark mode.
 */
private fun ComponentActivity.isNightMode(): Boolean {
    // Masking keeps only the night bits; an undefined night mode counts as not night.
    val nightModeFlags = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
    return nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES
}
