/*
 * Closes the soft keyboard without suspending. It judges visibility from a caller-supplied IME
 * bottom inset and uses one shared timestamp to throttle repeat requests. dismiss and
 * hideImeKeepingFocus both set the timestamp, while onInputFocused and onImeVisibilityChanged
 * reset it so the next request is not swallowed.
 */
package com.telravo.app.core.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * ** 非阻塞 ** 的键盘关闭器，绝不 suspend。键盘可见性由调用方通过 [imeBottomPx] 注入。
 *
 * 键盘**可见**：记录 hide 请求时刻并清焦；平台需要显式收起时再调用 `keyboardController.hide()`。
 * 在 [HIDE_ANIMATION_GUARD] 窗口内（收起动画进行中）的再次点击什么都不做，超过窗口则重新请求。
 *
 * 键盘**不可见**：清掉请求记录，只清焦。
 */
class KeyboardDismisser(
  private val focusManager: FocusManager,
  private val keyboardController: SoftwareKeyboardController?,
  private val imeBottomPx: () -> Int
) {
  private var hideRequestedAt: TimeMark? = null

  /**
   * Any positive inset counts as visible, so zero or a negative value reads as hidden.
   */
  val isImeVisible: Boolean get() = imeBottomPx() > 0

  /**
   * 键盘可见时清焦（需要时再 hide），收起动画进行中的续点忽略；键盘未开时只清焦。
   */
  fun dismiss() {
    if (!isImeVisible) {
      hideRequestedAt = null // 状态过期清零
      focusManager.clearFocus()
      return
    }
    // 收起动画进行中续点:保持上一次已发的 hide,不立刻清焦
    val requestedAt = hideRequestedAt
    // A repeat within HIDE_ANIMATION_GUARD of the last request returns early and leaves the
    // earlier hide in effect.
    if (requestedAt != null && requestedAt.elapsedNow() < HIDE_ANIMATION_GUARD) return
    hideRequestedAt = TimeSource.Monotonic.markNow()
    focusManager.clearFocus()
    if (explicitImeHideRequired) keyboardController?.hide()
  }

  /**
   * 仅关键盘、**不清焦**，保留输入内容。频控语义同 [dismiss]；未开键盘时不动。
   */
  fun hideImeKeepingFocus() {
    if (!isImeVisible) return
    val requestedAt = hideRequestedAt
    if (requestedAt != null && requestedAt.elapsedNow() < HIDE_ANIMATION_GUARD) return
    hideRequestedAt = TimeSource.Monotonic.markNow()
    // Unlike dismiss, this calls hide without checking explicitImeHideRequired.
    keyboardController?.hide()
  }

  /**
   * 输入框拿焦时清掉待处理的 hide 请求，避免下一次 dismiss 被误忽略。
   */
  fun onInputFocused() {
    hideRequestedAt = null
  }

  /**
   * 键盘可见性变化时清掉 hide 请求记录，不再让收起动画守卫屏蔽后续点击。
   */
  internal fun onImeVisibilityChanged() {
    hideRequestedAt = null
  }
}
