/*
 * Holds one reusable lazy-list item lambda whose only content is an empty Spacer, giving 8.dp of
 * vertical space where emitted.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons_GroupBuyOrderConfirmScreenKt` {
  /**
   * As an object property, every reference yields this same lambda instance.
   */
  internal val itemGap: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
  }
}
