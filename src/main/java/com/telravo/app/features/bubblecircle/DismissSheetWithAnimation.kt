/*
 * Waits 300 ms, then calls onDismiss; cancelling during the wait skips it.
 */
package com.telravo.app.features.bubblecircle

import kotlinx.coroutines.delay

internal suspend fun dismissSheetWithAnimation(onDismiss: () -> Unit) {
  delay(300)
  onDismiss()
}
