/*
 * Sends picked photos one at a time: each is loaded, screened by the NSFW gate, prepared, written
 * to a temporary file and handed to sendImageFromLocalPath. A failure at any step skips only that
 * photo, and the rest still go.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.MediaPreparer
import com.telravo.app.core.media.formatFileSize
import com.telravo.app.core.nsfw.NsfwCheckRequest
import com.telravo.app.core.nsfw.NsfwGate
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem

suspend fun ChatScreenModel.sendImageMessagesBody(items: List<PhotoItem>) {
  items.forEachIndexed { index, item ->
    val bytes = PhotoBytesLoader.loadBytes(item.id)?.takeIf { it.isNotEmpty() } ?: run {
      if (AppConfig.App.debug) println("🟡 [ChatSM] sendImageMessages 读取字节失败 id=${item.id}")
      return@forEachIndexed
    }
    // The gate screens the raw loaded bytes, before any preparation or compression.
    val nsfwDecision = NsfwGate.check(NsfwCheckRequest.image(bytes))
    if (!nsfwDecision.passed) {
      if (AppConfig.App.debug) println("🟡 [ChatSM] NSFW 图片拦截 id=${item.id}: ${nsfwDecision.reason}")
      AppToast.show(nsfwDecision.reason)
      return@forEachIndexed
    }

    // Preparation works from the item id, not from the bytes loaded above.
    val prepared = MediaPreparer.prepareImage(item.id, item.isOriginal)
    if (prepared == null) {
      if (AppConfig.App.debug) println("🟡 [ChatSM] sendImageMessages 准备图片失败 id=${item.id}")
      AppToast.show("图片处理失败")
      return@forEachIndexed
    }

    if (prepared.autoCompressed) AppToast.show("图片较大，已自动压缩")
    if (AppConfig.App.debug) {
      println(
        "🟢 [ChatSM] 发送图片: ${formatFileSize(prepared.originalSize)} → ${formatFileSize(prepared.finalSize)}, ${if (item.isOriginal) "原图" else "压缩"}"
      )
    }

    // The temp path is built from the item's position in the batch.
    val tempPath = buildTempImagePath(index)
    try {
      FileStorage.writeBytes(tempPath, prepared.bytes)
    } catch (e: Throwable) {
      if (AppConfig.App.debug) println("🟡 [ChatSM] sendImageMessages 写入临时文件失败: ${e.message}")
      // On a write failure nothing is sent for this photo and no toast is shown.
      return@forEachIndexed
    }

    sendImageFromLocalPath(tempPath, true)
  }
}
