package com.telravo.app.features.groupbuy.share

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.features.chat.productshare.ShareProductScreen
import com.telravo.app.features.chat.productshare.ShareTarget

internal class GroupBuyShareTargetScreen(
  private val payload: GroupBuySharePayload,
) : Screen {
  @Composable
  override fun Content() {
    // remember(this) keeps one lambda per screen instance, so recomposition does not hand
    // ShareProductScreen a new callback each time.
    val onSendInAppTargets: suspend (ShareTarget) -> Boolean = remember(this) {
      { target -> sendGroupBuyShareToTarget(target, payload) }
    }
    ShareProductScreen(
      onSendInAppTargets = onSendInAppTargets,
    ).Content()
  }
}
