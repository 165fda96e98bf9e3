/*
 * Provides a thin divider meant to be placed between the items of a lazy list.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Typed as a LazyItemScope extension, so it can only be invoked inside a lazy list item. Padding
 * comes before height and background, so only a 0.5dp line is painted, inset 16dp on each side,
 * and the item takes 4 + 0.5 + 4 = 8.5dp in total.
 */
val atMemberSheetDivider: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .height(0.5.dp)
            .background(Color(0xFFF0F0F0))
    )
}
