/*
 * Bundles four integer layout measurements into one immutable value.
 */
package com.telravo.app.features.chat.widgets

private data class ChatLayoutSnapshot(
    val total: Int,
    val lastIndex: Int,
    val lastBottom: Int,
    val viewportEnd: Int,
)
