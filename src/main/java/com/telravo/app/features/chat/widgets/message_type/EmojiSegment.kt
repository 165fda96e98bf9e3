package com.telravo.app.features.chat.widgets.message_type

/**
 * Segments of a text message: plain text and [name] emoji markers.
 */
internal sealed class EmojiSegment {
    data class Text(val value: String) : EmojiSegment()
    data class Emoji(val name: String, val url: String) : EmojiSegment()
}
