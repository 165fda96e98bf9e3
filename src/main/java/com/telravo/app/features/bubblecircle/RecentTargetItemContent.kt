/*
 * Adds one lazy-list row per recent share target. Each row shows whether it is sending and is
 * wired to a remembered ShareTargetAction.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.telravo.app.features.chat.productshare.ShareTarget
import kotlinx.coroutines.Job

// 最近分享目标列表：点击某项即分享到该目标。
internal fun LazyListScope.recentTargetItems(
  targets: List<ShareTarget>,
  model: CirclePostShareSheetModel,
  dismissWithAnimation: () -> Job,
) {
  items(targets) { target ->
    val sending = model.sendingKey == target.key
    // A non-null sendingKey, set by any row, disables every row.
    val sendEnabled = model.sendingKey == null

    // Keyed on all three inputs, so the action object is rebuilt only when one of them changes.
    val itemShareTarget = remember(model, target, dismissWithAnimation) {
      ShareTargetAction(model, target, dismissWithAnimation)
    }
    RecentTargetItem(target, sending, sendEnabled, itemShareTarget)
  }
}
