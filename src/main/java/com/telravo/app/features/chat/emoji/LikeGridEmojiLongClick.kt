/*
 * Binds one emoji to a long-click handler, giving a no-argument callback.
 */
package com.telravo.app.features.chat.emoji

private class LikeGridEmojiLongClick(
  private val onEmojiLongClick: (EmojiItemUI) -> Unit,
  private val emoji: EmojiItemUI
) : () -> Unit {
  override fun invoke() {
    onEmojiLongClick(emoji)
  }
}
