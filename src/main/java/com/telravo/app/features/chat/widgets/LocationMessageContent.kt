/*
 * Holds one message and draws it with LocationMessageItem whenever Content is called.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.location.LocationMessageItem

internal class LocationMessageContent(private val msg: MessageItemUI) {
    /**
     * Content must be called from composition, since it emits LocationMessageItem for the held
     * message.
     */
    @Composable
    fun Content() {
        LocationMessageItem(msg)
    }
}
