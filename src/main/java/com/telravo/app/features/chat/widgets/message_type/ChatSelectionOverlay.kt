/*
 * Tracks the one attached selection toolbar state so any caller can hide it and clear its
 * selection.
 */
package com.telravo.app.features.chat.widgets.message_type

object ChatSelectionOverlay {
    var active: TextSelectionToolbarState? = null
        private set

    internal fun attach(state: TextSelectionToolbarState) {
        active = state
    }

    internal fun detach(state: TextSelectionToolbarState) {
        // Identity check stops a late detach of a replaced state from clearing the newer one.
        if (active === state) {
            active = null
        }
    }

    fun dismissActive() {
        active?.let {
            it.hide()
            it.clearSelection?.invoke()
        }
    }
}
