/*
 * Suspends for 300 ms, then calls the dismiss callback.
 */
package com.telravo.app.features.profile.settings

import kotlinx.coroutines.delay

// Lets the sheet's exit animation finish before dismissing.
private suspend fun dismissWithAnimation(onDismiss: () -> Unit) {
    // If the calling coroutine is cancelled during this delay, onDismiss is never called.
    delay(300)
    onDismiss()
}
