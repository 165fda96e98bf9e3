/*
 * Provides the settings screen's back-arrow icon as one lambda stored in a singleton object, so
 * callers reuse a single instance instead of creating a new lambda on each recomposition.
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
 * Shared composable lambdas used by the settings screen.
 */
object `ComposableSingletons_SettingsScreenKt` {
  internal val backIcon: @Composable () -> Unit =
      @Composable {
        // Tinted with SettingsTheme.TopBar.backIcon at 24 dp.
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "\u8FD4\u56DE",
            modifier = Modifier.`size`(24.dp),
            tint = SettingsTheme.TopBar.backIcon,
        )
      }
}
