/*
 * Holds a selection toolbar's visibility and callbacks as Compose state. show() stores the
 * callbacks, sets it visible and calls ChatSelectionOverlay.attach, and hide() clears visibility
 * and calls detach.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TextSelectionToolbarState {
    var visible by mutableStateOf(false)
    /**
     * This is a plain field rather than state, so assigning it triggers no recomposition.
     */
    var clearSelection: (() -> Unit)? = null
    var onCopy: (() -> Unit)? by mutableStateOf(null)
    var onSelectAll: (() -> Unit)? by mutableStateOf(null)

    fun show(onCopy: () -> Unit, onSelectAll: () -> Unit) {
        this.onCopy = onCopy
        this.onSelectAll = onSelectAll
        visible = true
        ChatSelectionOverlay.attach(this)
    }

    fun hide() {
        visible = false
        ChatSelectionOverlay.detach(this)
    }
}
