/*
 * Clears text field focus each time the exclusive-receiver picker becomes visible.
 */
package com.telravo.app.features.redpacket

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/** 专属选择器弹出时清除文本框焦点。 */
@Composable
internal fun ClearFocusIfExclusivePicker(
  focusManager: FocusManager,
  showExclusivePicker: MutableState<Boolean>,
) {
  LaunchedEffect(showExclusivePicker.value) {
    // Hiding the picker also restarts this effect, but the check leaves focus unchanged.
    if (showExclusivePicker.value) focusManager.clearFocus()
  }
}
