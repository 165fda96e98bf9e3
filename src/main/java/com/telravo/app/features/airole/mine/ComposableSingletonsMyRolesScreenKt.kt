/*
 * Defines two composable lambdas as object properties, so each is created once and any lazy grid
 * footer slot can reuse the same instance. Both take a LazyGridItemScope receiver without using
 * any of its members, and both span the full row width with 16dp of vertical padding. One centres
 * a spinner for a page that is still loading, and the other shows a grey, centred 12sp text line.
 */
package com.telravo.app.features.airole.mine

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared grid footer items for the "my roles" list.
internal object ComposableSingletonsMyRolesScreenKt {
    // Footer shown while the next page is loading.
    val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // With no progress value given, the spinner runs indeterminately for as long as this
            // item is composed. Its 22dp size and 2dp stroke keep it small inside the padded,
            // centring Box.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color(0xFFB388FF),
                strokeWidth = 2.dp
            )
        }
    }

    // Footer shown once every page has been loaded.
    val endOfList: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = "\u6ca1\u6709\u66f4\u591a\u4e86",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            color = Color(0xFF9CA3AF),
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}
