/*
 * Holds one shared composable that draws an 18 dp outlined left-arrow icon with a fixed tint and
 * the label "返回" for screen readers.
 */
package com.telravo.app.features.group

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

internal object ComposableSingletonsGroupQrCodeScreen {
  @JvmField
  val backArrowIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Iconsax.Outline.ArrowLeft,
      contentDescription = "返回",
      modifier = Modifier.size(18.dp),
      tint = Color(0xFF374151),
    )
  }
}
