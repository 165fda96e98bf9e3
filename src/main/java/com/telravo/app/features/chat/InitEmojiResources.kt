/*
 * Delegates emoji resource setup to EmojiResourceManager.init and does no other work.
 */
package com.telravo.app.features.chat

import com.telravo.app.features.chat.emoji.EmojiResourceManager

internal fun initEmojiResources() {
    EmojiResourceManager.init()
}
