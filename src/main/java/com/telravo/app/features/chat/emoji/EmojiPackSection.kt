package com.telravo.app.features.chat.emoji

import com.telravo.app.api.model.EmojiPack

/** 一个表情分区：所属表情包及其条目。 */
data class EmojiPackSection(val pack: EmojiPack, val items: List<EmojiItemUI>)
