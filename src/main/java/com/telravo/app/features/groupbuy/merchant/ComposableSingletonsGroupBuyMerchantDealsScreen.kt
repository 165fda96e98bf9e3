/*
 * Holds fixed composable lambdas for the merchant deals screen. One is a clickable accent-colored
 * text action that pushes a deal editor onto AppNavigator. The other is a cancel label in the
 * muted subText color for button rows. The click handler is the only behavior here, and it goes
 * straight to the navigator without touching any screen state.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

/** Shared composable lambdas used by the merchant deals screen. */
internal object `ComposableSingletons_GroupBuyMerchantDealsScreenKt` {
  // "New" action that opens an empty deal editor
  internal val newDealAction: @Composable () -> Unit = {
    Text(
      text = "＋ 新建",
      modifier = Modifier.padding(horizontal = 10.dp).groupBuyClickable({
        // The editor is built with no arguments, and a new instance is pushed on every click.
        AppNavigator.push(GroupBuyMerchantDealEditScreen())
      }),
      color = GroupBuyColors.accent,
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium,
    )
  }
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
