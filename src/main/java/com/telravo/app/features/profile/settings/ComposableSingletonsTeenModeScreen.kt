/*
 * Supplies the teen mode screen's back-arrow icon as one lambda held by a singleton object,
 * created once and shared by every caller.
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
 * Shared composable lambdas used by the teen mode screen.
 */
object `ComposableSingletons_TeenModeScreenKt` {
  internal val backIcon: @Composable () -> Unit =
      @Composable {
        // Tinted with SettingsTheme.TopBar.backIcon at 24 dp, matching the settings screen's
        // top-bar arrow.
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "\u8FD4\u56DE",
            modifier = Modifier.`size`(24.dp),
            tint = SettingsTheme.TopBar.backIcon,
        )
      }
}
