@file:JvmName("DeepLinkManagerKt")

package com.telravo.app.core.deeplink

/**
 * 解析团购详情链接：`telravo://groupbuy/<type>/<id>` 或 `http(s)://<host>/groupbuy/<type>/<id>`。
 *
 * Only the three group-buy detail types with a numeric id are valid; anything else yields null.
 */
fun parseGroupBuyDeepLink(rawUrl: String?): GroupBuyDeepLink? {
    val trimmed = rawUrl?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    // Everything from the first # or ? onward is dropped, and so are trailing slashes, so
    // .../deal/42/ still matches.
    val withoutFragment = trimmed.substringBefore('#').substringBefore('?').trimEnd('/')
    val schemeEnd = withoutFragment.indexOf("://")
    if (schemeEnd <= 0) return null
    val scheme = withoutFragment.substring(0, schemeEnd).lowercase()
    val withoutScheme = withoutFragment.substring(schemeEnd + 3)
    if (withoutScheme.isEmpty()) return null

    val route = when (scheme) {
        "telravo" -> withoutScheme
        "http", "https" -> {
            val firstPathSlash = withoutScheme.indexOf('/')
            if (firstPathSlash < 0) return null
            // The host is discarded and the leading slash is kept, so h.com/groupbuy/deal/7
            // becomes /groupbuy/deal/7.
            withoutScheme.substring(firstPathSlash)
        }

        // Any other scheme is rejected.
        else -> return null
    }

    val segments = route.split('/').filter { it.isNotEmpty() }
    if (segments.size != 3 || !segments[0].equals("groupbuy", ignoreCase = true)) return null
    val type = segments[1].lowercase()
    if (type !in GROUP_BUY_LINK_TYPES) return null
    val id = segments[2]
    // The id must be 1 to 32 ASCII digits, with no sign, space or letters.
    if (id.isEmpty() || id.length > 32 || !id.all { it in '0'..'9' }) return null
    return GroupBuyDeepLink(type, id)
}

private val GROUP_BUY_LINK_TYPES = setOf("deal", "order", "voucher")
