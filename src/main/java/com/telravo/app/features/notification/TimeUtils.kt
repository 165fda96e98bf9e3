/*
 * Turns a Unix-millisecond timestamp into a short relative-time label, falling back to a
 * year-month-day date in UTC+8 for anything a week or older.
 */
@file:JvmName("TimeUtilsKt")

package com.telravo.app.features.notification

import com.telravo.app.core.util.currentTimeMillis

/**
 * 将时间戳（Unix 毫秒）转换为相对时间字符串。
 * @param timestampMs Unix 毫秒时间戳
 * @return 相对时间文本
 */
internal fun formatRelativeTime(timestampMs: Long): String {
    if (timestampMs <= 0) return ""

    val now = currentTimeMillis()
    // A future timestamp gives a negative difference and lands in the first branch; 90 minutes ago
    // gives diffSec 5400, diffMin 90, diffHour 1, so the label is 1小时前.
    val diffMs = now - timestampMs
    val diffSec = diffMs / 1000
    val diffMin = diffSec / 60
    val diffHour = diffMin / 60
    val diffDay = diffHour / 24

    return when {
        diffSec < 60 -> "刚刚"
        diffMin < 60 -> "${diffMin}分钟前"
        diffHour < 24 -> "${diffHour}小时前"
        diffDay < 7 -> "${diffDay}天前"
        else -> {
            // UTC+8 下的天数换算为公历日期
            val date = (timestampMs / 1000 + 28800) / 86400
            val z = date + 719468
            val era = z / 146097
            val doe = z - era * 146097
            val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153
            // mp counts months from March, so 0 to 9 become March to December and 10, 11 become
            // January and February, which belong to the next year, hence the extra 1 added to
            // year.
            val monthNum = if (mp < 10) mp + 3 else mp - 9
            val year = (yoe + era * 400 + if (monthNum <= 2) 1 else 0).toInt()
            val month = monthNum.toString().padStart(2, '0')
            val day = (doy - (153 * mp + 2) / 5 + 1).toString().padStart(2, '0')
            "$year-$month-$day"
        }
    }
}
