/*
 * Refreshes chat extensions only while the plus drawer is shown, and does nothing otherwise.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import com.telravo.app.api.ChatExtensionManager

internal fun refreshExtensionsIfShown(showPlusDrawer: MutableState<Boolean>) {
    if (showPlusDrawer.value) ChatExtensionManager.refresh()
}
