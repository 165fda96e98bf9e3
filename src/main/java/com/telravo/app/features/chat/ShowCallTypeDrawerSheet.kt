/*
 * Sets the visibility flag to true. It never hides the sheet.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

internal fun showCallTypeDrawerSheet(isVisible: MutableState<Boolean>) {
    isVisible.value = true
}
