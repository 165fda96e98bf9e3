/*
 * Deletes a favorite emoji by id and shows one of two toast messages depending on whether deletion
 * succeeded.
 */
package com.telravo.app.features.chat.emoji

import com.telravo.app.core.ui.AppToast

internal suspend fun deleteFavoriteEmoji(target: EmojiItemUI) {
  val deleted = EmojiResourceManager.deleteFavorite(target.id)
  AppToast.show(if (deleted) "已删除" else "删除失败，请重试")
}
