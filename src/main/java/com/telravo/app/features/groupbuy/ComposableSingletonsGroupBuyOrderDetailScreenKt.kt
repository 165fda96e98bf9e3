/*
 * Holds one reusable lazy-list item lambda whose only content is an empty Spacer, adding 4.dp of
 * vertical space.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons_GroupBuyOrderDetailScreenKt` {
  /**
   * The lambda takes no parameters, so its height stays fixed at 4.dp.
   */
  internal val itemGap: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
  }
}
