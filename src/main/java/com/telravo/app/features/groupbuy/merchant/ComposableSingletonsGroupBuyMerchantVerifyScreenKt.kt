/*
 * Holds fixed composable lambdas as shared values, so the verify screen can pass the same label,
 * title and link content on every recomposition instead of building new ones. The RowScope labels
 * fit button slots and the plain ones fit title or action slots.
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

object `ComposableSingletons_GroupBuyMerchantVerifyScreenKt` {
  /**
   * The RowScope receiver limits this to row-scoped slots such as button content, and the accent
   * color sets it apart from the grey cancel labels.
   */
  internal val confirmVerifyLabel: @Composable RowScope.() -> Unit = {
    Text("确认核销", color = GroupBuyColors.accent)
  }

  internal val verifyCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消", color = GroupBuyColors.subText)
  }

  // Link to the verification records screen
  internal val verifyRecordsLink: @Composable () -> Unit = {
    Text(
        "核销记录",
        modifier = Modifier.padding(end = 12.dp).groupBuyClickable {
          // Each tap pushes a new records screen instance onto the navigator.
          AppNavigator.push(GroupBuyMerchantVerifyRecordsScreen())
        },
        color = GroupBuyColors.subText,
        fontSize = 13.sp
    )
  }

  internal val submitRevokeLabel: @Composable RowScope.() -> Unit = {
    Text("提交申请", color = GroupBuyColors.accent)
  }

  internal val revokeCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消", color = GroupBuyColors.subText)
  }

  /**
   * This uses the same size and weight as confirmVerifyTitle, so the two dialog titles match.
   */
  internal val revokeVerifyTitle: @Composable () -> Unit = {
    Text("申请撤销核销", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
  }

  internal val confirmVerifyTitle: @Composable () -> Unit = {
    Text("确认核销", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
  }
}
