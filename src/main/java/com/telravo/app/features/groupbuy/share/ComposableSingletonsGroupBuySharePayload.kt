/*
 * Provides two reusable 24dp outline icons for the group-buy share payload UI. Each draws with no
 * content description, so accessibility services treat it as decorative, and in whatever tint the
 * caller passes.
 */
package com.telravo.app.features.groupbuy.share

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ReceiptItem
import io.github.rabehx.iconsax.outline.Ticket

/**
 * The colour is chosen at each call, so one stateless lambda can be drawn in different tints.
 */
internal val receiptItemIconLambda: @Composable (Color) -> Unit = { tint ->
  Icon(
    imageVector = Iconsax.Outline.ReceiptItem,
    contentDescription = null,
    modifier = Modifier.size(24.dp),
    tint = tint,
  )
}

/**
 * This has the same size and tint contract as receiptItemIconLambda, with only the glyph changed.
 */
internal val ticketIconLambda: @Composable (Color) -> Unit = { tint ->
  Icon(
    imageVector = Iconsax.Outline.Ticket,
    contentDescription = null,
    modifier = Modifier.size(24.dp),
    tint = tint,
  )
}
