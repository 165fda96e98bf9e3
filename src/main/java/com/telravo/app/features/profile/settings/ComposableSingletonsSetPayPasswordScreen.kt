/*
 * Holds two composable lambdas for the pay password screen as properties of a singleton object.
 * Each lambda is built once, when the object initializes, and the same instance is handed out on
 * every use.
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
 * Shared composable lambdas used by the pay password screen.
 */
object `ComposableSingletons_SetPayPasswordScreenKt` {
  /**
   * Drawn at 20 dp with the SettingsTheme.Icon.back tint, which is smaller than the 24 dp top-bar
   * arrows of the other settings screens.
   */
  internal val backIcon: @Composable () -> Unit =
      @Composable {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "\u8FD4\u56DE",
            modifier = Modifier.`size`(20.dp),
            tint = SettingsTheme.Icon.back,
        )
      }

  // Empty slot content; the passed content is ignored.
  internal val emptyDecorationBox: @Composable (@Composable () -> Unit) -> Unit =
      @Composable { _ ->
      }
}
