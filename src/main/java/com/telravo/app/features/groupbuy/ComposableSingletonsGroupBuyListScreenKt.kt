package com.telravo.app.features.groupbuy

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravo.app.features.groupbuy.components.GroupBuyLoading

/**
 * Holds the list screen's loading row as one shared lambda instance, since it captures nothing.
 */
internal object `ComposableSingletons_GroupBuyListScreenKt` {
  internal val loadingRow: @Composable LazyItemScope.() -> Unit = {
    // heightIn keeps the row at least 220.dp tall even if the loading content is smaller.
    GroupBuyLoading(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = ITEM_SIDE_PADDING)
        .heightIn(min = 220.dp),
    )
  }
}
