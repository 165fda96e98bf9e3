/*
 * Stores one content block draft, and from turns raw input into one with a whitelisted type.
 */
package com.telravo.app.features.merchant.goods

/** 内容 block 草稿 —— type 白名单 p / h2 / img。 */
data class MerchantBlockDraft(
    val type: String = TYPE_P,
    val text: String = "",
    val url: String = "",
) {
    companion object {
        const val TYPE_P = "p"
        const val TYPE_H2 = "h2"
        const val TYPE_IMG = "img"

        val KNOWN_TYPES = setOf(TYPE_P, TYPE_H2, TYPE_IMG)

        fun from(type: String, text: String, url: String): MerchantBlockDraft {
            // Unknown types fall back to paragraph, e.g. "h3" becomes "p".
            val safeType = if (type in KNOWN_TYPES) type else TYPE_P
            // Only image blocks keep url; a paragraph given a url stores "".
            return if (safeType == TYPE_IMG)
                MerchantBlockDraft(type = safeType, text = text, url = url)
            else
                MerchantBlockDraft(type = safeType, text = text, url = "")
        }
    }
}
