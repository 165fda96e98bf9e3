/*
 * Describes one emoji or sticker for the picker. Its display path becomes a local file URI only
 * once the download state is DONE.
 */
package com.telravo.app.features.chat.emoji

/**
 * 单个表情/贴纸的 UI 模型
 */
data class EmojiItemUI(
    val id: Long,
    val packId: Long,
    val name: String,
    val url: String,
    val fileType: String,
    val packType: String = "emoji",
    val downloadState: DownloadState = DownloadState.IDLE
) {
    /**
     * 获取用于显示的路径（已下载用本地路径，否则用远程 URL）
     */
    val displayPath: String
        get() = if (downloadState == DownloadState.DONE) {
            "file://${EmojiResourceManager.localPathForUrl(url)}"
        } else {
            url
        }

    /**
     * 是否为小表情
     */
    val isSmall: Boolean get() = packType == "small"

    /**
     * 插入到输入框的标记文本
     * 如 "[微笑]"
     */
    val insertMarker: String
        get() {
            // Names that are blank or contain brackets or line breaks give an empty marker;
            // "smile" gives "[smile]", "a]b" gives "".
            if (name.isBlank() || name.any { it == '[' || it == ']' || it == '\n' || it == '\r' }) return ""
            return "[$name]"
        }
}
