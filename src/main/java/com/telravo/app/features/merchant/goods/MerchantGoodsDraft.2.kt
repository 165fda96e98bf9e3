package com.telravo.app.features.merchant.goods

const val MERCHANT_MAX_GOODS_IMAGES = 9
const val MERCHANT_MAX_DETAIL_BLOCKS = 200

fun merchantBlocksToHtml(blocks: List<MerchantBlockDraft>): String {
    if (blocks.isEmpty()) return ""
    val sb = StringBuilder()
    for (b in blocks) {
        // Any type other than "h2" or "img" renders as a paragraph, and blank text or url is
        // skipped, so no empty tags appear.
        when (b.type) {
            "h2" -> {
                val t = b.text.trim()
                if (t.isEmpty()) continue
                sb.append("<h2>").append(escapeHtmlText(t)).append("</h2>")
            }
            "img" -> {
                val u = b.url.trim()
                if (u.isEmpty()) continue
                sb.append("<img src=\"").append(escapeHtmlAttr(u)).append("\">")
            }
            else -> {
                val t = b.text.trim()
                if (t.isEmpty()) continue
                sb.append("<p>").append(escapeHtmlText(t)).append("</p>")
            }
        }
    }
    return sb.toString()
}

/**
 * Ampersands are replaced first; otherwise the "&" in "&lt;" would be escaped again into
 * "&amp;lt;".
 */
private fun escapeHtmlText(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun escapeHtmlAttr(s: String): String = escapeHtmlText(s).replace("\"", "&quot;")
