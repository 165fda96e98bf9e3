package com.telravo.app.features.chat.widgets.message_type

/**
 * File-private, so only code in this file can create or match these segments.
 */
private sealed class EmojiSegment {
    data class Text(val value: String) : EmojiSegment()
    data class Emoji(val name: String, val url: String) : EmojiSegment()
}
