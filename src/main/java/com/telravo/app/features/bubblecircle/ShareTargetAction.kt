/*
 * Callable click handler that starts a share to one target and passes the animated sheet dismissal
 * for the model to run.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.features.chat.productshare.ShareTarget
import kotlinx.coroutines.Job

// 分享到 [target]，并把带动画关闭面板作为回调交给 model。
internal class ShareTargetAction(
  private val model: CirclePostShareSheetModel,
  private val target: ShareTarget,
  private val dismissWithAnimation: () -> Job,
) : () -> Unit {
  override fun invoke() {
    model.shareTo(target) { dismissWithAnimation() }
  }
}
