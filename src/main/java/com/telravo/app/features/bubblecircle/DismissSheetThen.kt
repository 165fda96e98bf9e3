/*
 * Waits 300 ms, runs action, then calls onDismiss even when action throws.
 */
package com.telravo.app.features.bubblecircle

import kotlinx.coroutines.delay

internal suspend fun dismissSheetThen(action: () -> Unit, onDismiss: () -> Unit) {
  delay(300)
  try { action() } finally { onDismiss() }
}
