/*
 * Flips the Android status-bar icon colour for as long as the caller stays in composition,
 * reaching the window through the activity behind the view's context and restoring the earlier
 * setting on dispose.
 */
package com.telravo.app.core.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Sets the status-bar icon appearance: [light] paints the icons/clock white
 * (for dark or colourful top content); otherwise they are dark. Restores the
 * previous appearance when the effect leaves composition.
 */
@Composable
fun StatusBarIconAppearance(light: Boolean) {
    val view = LocalView.current
    // Previews have no real window, so nothing is changed there.
    if (view.isInEditMode) return
    // Keyed on light, so a flip disposes first, restoring the old value, and then records that
    // value again.
    DisposableEffect(view, light) {
        val window = view.context.findActivity()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // isAppearanceLight* means "icons are dark"; invert our white-icon flag.
        val previous = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = !light
        onDispose { controller?.isAppearanceLightStatusBars = previous ?: true }
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity appears, and returns null when the chain ends
 * without one.
 */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
