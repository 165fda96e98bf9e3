/*
 * Holds fixed composable lambdas for the provider draft claim screen's rejection prompt: an
 * accent-colored confirm-reject label, a muted cancel label, and a 17sp semibold title.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telravo.app.features.groupbuy.components.GroupBuyColors

/** Shared composable lambdas used by the provider draft claim screen. */
internal object `ComposableSingletons_GroupBuyMerchantProviderDraftClaimScreenKt` {
  /**
   * The accent color sets the confirming action apart from the muted cancel label below.
   */
  internal val confirmRejectLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "确认拒绝",
      color = GroupBuyColors.accent,
    )
  }
  /**
   * This is the same muted label the other merchant screens define.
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
  internal val rejectDraftTitle: @Composable () -> Unit = {
    Text(
      text = "拒绝代提入驻",
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
