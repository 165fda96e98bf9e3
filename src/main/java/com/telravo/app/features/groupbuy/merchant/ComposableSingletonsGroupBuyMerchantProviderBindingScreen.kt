/*
 * Holds one fixed composable lambda for the provider binding screen, a cancel label in the muted
 * subText color.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telravo.app.features.groupbuy.components.GroupBuyColors

/** Shared composable lambdas used by the provider binding screen. */
internal object `ComposableSingletons_GroupBuyMerchantProviderBindingScreenKt` {
  /**
   * The RowScope receiver lets this lambda be passed directly as a button's row content slot.
   */
  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",
      color = GroupBuyColors.subText,
    )
  }
}
