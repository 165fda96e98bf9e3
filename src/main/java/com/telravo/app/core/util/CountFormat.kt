package com.telravo.app.core.util

/**
 * 把计数（点赞/评论数等）格式化成短字串：
 *
 * - `< 1000`（含负数）：原数返回（`42` / `0`）
 * - `1k ≤ count < 1w`：`k` 保留一位小数（`1.2k` / `9.9k`）
 * - `≥ 1w`：`w` 保留一位小数（`1.2w` / `9.9w`）
 *
 * 小数位靠整除 + 取余截断，不用浮点。
 */
fun formatCount(count: Int): String {
    if (count < 1000) return count.toString()
    if (count < 10_000) {
        // 1k-9.9k：保留一位小数（总数的千位 + 余数前一位）
        val whole = count / 1000
        // Truncates rather than rounds, so 1999 gives "1.9k", not "2.0k".
        val tenths = (count % 1000) / 100
        return "${whole}.${tenths}k"
    }
    // ≥ 1w：保留一位小数（总数的万位 + 余数前一位）
    val whole = count / 10_000
    // For example, 123456 gives "12.3w", and Int.MAX_VALUE gives "214748.3w".
    val tenths = (count % 10_000) / 1_000
    return "${whole}.${tenths}w"
}
