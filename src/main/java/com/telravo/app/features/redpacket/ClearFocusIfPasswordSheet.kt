/*
 * Clears text field focus each time the password sheet becomes visible.
 */
package com.telravo.app.features.redpacket

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/** 密码 sheet 弹出时清除所有文本框焦点。 */
@Composable
internal fun ClearFocusIfPasswordSheet(
  focusManager: FocusManager,
  showPasswordSheet: MutableState<Boolean>,
) {
  LaunchedEffect(showPasswordSheet.value) {
    // Hiding the sheet also restarts this effect, but the check leaves focus unchanged.
    if (showPasswordSheet.value) focusManager.clearFocus()
  }
}
