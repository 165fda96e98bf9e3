/*
 * Supplies the transaction record detail screen's back-arrow icon as a single lambda in a
 * singleton object, created once and reused on each use.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * Shared composable lambdas used by the transaction record detail screen.
 */
object `ComposableSingletons_TransactionRecordDetailScreenKt` {
  internal val backIcon: @Composable () -> Unit =
      @Composable {
        // The tint is a fixed white rather than a SettingsTheme colour, and the size is 20 dp, so
        // this icon does not follow theme changes.
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "\u8FD4\u56DE",
            modifier = Modifier.`size`(20.dp),
            tint = Color.White,
        )
      }
}
