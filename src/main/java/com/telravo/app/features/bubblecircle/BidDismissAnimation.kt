/*
 * Suspends the caller for 300 milliseconds, then runs the given dismiss callback.
 */
package com.telravo.app.features.bubblecircle

import kotlinx.coroutines.delay

internal suspend fun dismissAfterDelay(onDismiss: () -> Unit) {
  delay(300)
  onDismiss()
}
