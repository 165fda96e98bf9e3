/*
 * Binds one emoji to a click handler, giving a no-argument callback.
 */
package com.telravo.app.features.chat.emoji

private class LikeGridEmojiClick(
  private val onEmojiClick: (EmojiItemUI) -> Unit,
  private val emoji: EmojiItemUI
) : () -> Unit {
  override fun invoke() {
    onEmojiClick(emoji)
  }
}
