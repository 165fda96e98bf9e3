/*
 * Keeps three fixed composable lambdas for the signature edit screen in a singleton object: a back
 * arrow, a text placeholder and a save label. None of them reads state, so each is created once
 * and shared by every caller.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.SettingsTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * Shared composable lambdas used by the signature edit screen.
 */
object `ComposableSingletons_SignatureEditScreenKt` {
  internal val backIcon: @Composable () -> Unit =
      @Composable {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "\u8FD4\u56DE",
            modifier = Modifier.`size`(24.dp),
            tint = SettingsTheme.TopBar.backIcon,
        )
      }

  internal val signaturePlaceholder: @Composable () -> Unit =
      @Composable {
        // The colour comes from SettingsTheme.Text.placeholder, and the text is a constant, so
        // changing it affects every use of this placeholder.
        Text(
            text = "\u5199\u4E00\u53E5\u7B7E\u540D\u4ECB\u7ECD\u4E00\u4E0B\u81EA\u5DF1\u5427...",
            color = SettingsTheme.Text.placeholder,
        )
      }

  /**
   * The RowScope receiver lets this be passed as a Material3 Button's row content. The text is
   * fixed white at 16 sp semibold, whatever the theme.
   */
  internal val saveLabel: @Composable RowScope.() -> Unit =
      @Composable {
        Text(
            text = "\u4FDD\u5B58",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
      }
}
