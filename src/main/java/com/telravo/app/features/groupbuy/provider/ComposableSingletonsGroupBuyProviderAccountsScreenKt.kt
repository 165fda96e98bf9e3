/*
 * Keeps fixed composable text for the provider accounts screen as object-level lambdas, so each is
 * created once and reused across recompositions. Callers pass them into button or title slots.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telravo.app.features.groupbuy.components.GroupBuyColors

/**
 * Composable lambda singleton — ComposableSingletonsGroupBuyProviderAccountsScreenKt
 */
object ComposableSingletonsGroupBuyProviderAccountsScreenKt {
  /**
   * The RowScope receiver lets this lambda go straight into a button content slot, such as the
   * content slot of Material3 TextButton.
   */
  internal val cancelButton:
      @Composable
      ((RowScope).() -> Unit) =
          @Composable
          {
            Text("取消", color = GroupBuyColors.subText)
          }

  /**
   * This lambda has no receiver, so it fits a plain () -> Unit title slot; 17.sp SemiBold sets it
   * apart from the button labels.
   */
  internal val deleteSubAccountTitle:
      @Composable
      (() -> Unit) =
          @Composable
          {
            Text("删除子账号", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
          }
}
