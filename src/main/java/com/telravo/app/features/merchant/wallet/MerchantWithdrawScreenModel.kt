package com.telravo.app.features.merchant.wallet

// 金额换算纯函数。

/**
 * 将用户输入的元（字符串，最多两位小数）换算为分（Long）。
 * 例：yuanToCents("12.3") = 1230；yuanToCents("0.05") = 5。
 * 解析失败视为 0。
 */
fun yuanToCents(input: String): Long {
    val s = input.trim()
    if (s.isEmpty()) return 0
    val dot = s.indexOf('.')
    val intPart = (if (dot < 0) s else s.substring(0, dot)).toLongOrNull() ?: 0L
    val fracRaw = if (dot < 0) "" else s.substring(dot + 1)
    // The fraction is padded then cut to two digits: "12.3" gives "30", and "1.239" gives 123,
    // dropping the extra digit.
    val frac = (fracRaw + "00").take(2).toLongOrNull() ?: 0L
    return intPart * 100 + frac
}

/** 把分换算回「元」两位小数的展示串。centsToYuan(1250) = "12.50"。 */
fun centsToYuan(cents: Long): String {
    val neg = cents < 0
    // Works on the magnitude so the remainder is never negative: -1250 gives "-12.50".
    val abs = if (neg) -cents else cents
    val s = "${abs / 100}.${(abs % 100).toString().padStart(2, '0')}"
    return if (neg) "-$s" else s
}
