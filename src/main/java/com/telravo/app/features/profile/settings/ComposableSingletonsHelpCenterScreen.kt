/*
 * Keeps a single composable lambda that draws a 24 dp back-arrow icon, with its tint read from the
 * settings theme's top-bar back-icon color.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravo.app.core.theme.SettingsTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * The lambda is built once when the object first initializes and is shared by all callers. Its
 * content description is a hardcoded string, not a string resource, so it stays the same in every
 * locale.
 */
object `ComposableSingletons_HelpCenterScreenKt` {
    // Back arrow for the top bar
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Iconsax.Outline.ArrowLeft,
            "\u8fd4\u56de",
            Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon
        )
    }
}
