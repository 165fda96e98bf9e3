/*
 * Holds fixed composable lambdas for the deal edit screen: a cancel label in the muted subText
 * color and a 17sp semibold title for choosing a product category, reused as slot content rather
 * than rebuilt.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telravo.app.features.groupbuy.components.GroupBuyColors

/** Shared composable lambdas used by the deal edit screen. */
internal object `ComposableSingletons_GroupBuyMerchantDealEditScreenKt` {
  /**
   * The RowScope receiver lets this lambda be passed directly as a button's row content slot.
   */
  internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",
      color = GroupBuyColors.subText,
    )
  }
  /**
   * It has no receiver, so it only fits slots that take a plain composable.
   */
  internal val categoryPickerTitle: @Composable () -> Unit = {
    Text(
      text = "选择商品类目",
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
