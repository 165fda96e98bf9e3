/*
 * Provides two fixed decorative icons for the share sheet, each 22dp and always tinted white. They
 * take no parameters and have no content description, so they suit a coloured background that
 * supplies the contrast.
 */
package com.telravo.app.features.groupbuy.share

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Link1
import io.github.rabehx.iconsax.outline.Send2

/**
 * Because the tint is fixed, callers cannot recolour this icon; they change its look only through
 * what they place behind it.
 */
internal val send2IconLambda: @Composable () -> Unit = {
  Icon(
    imageVector = Iconsax.Outline.Send2,
    contentDescription = null,
    modifier = Modifier.size(22.dp),
    tint = Color.White,
  )
}

/**
 * This icon matches send2IconLambda in size and colour, so the two sit evenly side by side.
 */
internal val link1IconLambda: @Composable () -> Unit = {
  Icon(
    imageVector = Iconsax.Outline.Link1,
    contentDescription = null,
    modifier = Modifier.size(22.dp),
    tint = Color.White,
  )
}
