package com.telravo.app.core.util

/**
 * 文本工具统一存放的位置。字符串长度按 code point 计数，代理对（如 emoji）算一个字，
 * 避免 emoji 被算成 2 个 code unit。
 *
 * 签名长度上限。
 */
const val SIGNATURE_MAX_LEN = 20

/** code point 计数：代理对（如 emoji）算一个字 */
fun String.charCount(): Int {
    var count = 0
    var i = 0
    while (i < length) {
        // Unpaired surrogates count as one each, so "a😀" has length 3 but counts as 2.
        i += if (isSurrogatePairAt(i)) 2 else 1
        count++
    }
    return count
}

/**
 * 取首 [max] 个 code point，代理对（如 emoji）不会被切半。
 */
fun String.takeChars(max: Int): String {
    if (max <= 0) return ""
    var count = 0
    var i = 0
    while (i < length && count < max) {
        i += if (isSurrogatePairAt(i)) 2 else 1
        count++
    }
    // The loop only stops after a whole pair, so "😀b".takeChars(1) returns "😀".
    return substring(0, i)
}

private fun String.isSurrogatePairAt(i: Int): Boolean =
    i + 1 < length && Character.isHighSurrogate(this[i]) && Character.isLowSurrogate(this[i + 1])
