/*
 * Turns a timestamp into a chat time label. It shifts both the timestamp and the current time into
 * a fixed UTC+8 frame and cuts each into whole-day indexes. The label is then chosen from how many
 * days apart they are. Year, month and day are found by walking forward from 1970 year by year,
 * then month by month, without any date library.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.util.currentTimeMillis

/**
 * 会话 / 消息气泡的相对时间格式化。
 *
 * 规则（按时间尺度降级）：
 *   - 当天：`HH:mm`
 *   - 昨天：`昨天 HH:mm`
 *   - 7 天内：`周一 HH:mm`
 *   - 今年：`M/D HH:mm`
 *   - 更早：`YYYY/M/D HH:mm`
 *
 * 输入是 unix 时间戳（秒或毫秒都支持，按位判定）。
 *
 * 本地时区以 UTC+8 为准（中国时区）。
 */
internal object ChatTimeFormatter {

    private const val MIN_MS = 60_000L
    private const val HOUR_MS = 60L * MIN_MS
    private const val DAY_MS = 24L * HOUR_MS
    private const val TZ_OFFSET_MS = 8L * HOUR_MS  // UTC+8

    // 把 unix 时间戳格式化成 相对时间 标签
    fun format(tsMs: Long): String {
        if (tsMs <= 0L) return ""
        // 兼容秒级：< 10^12 视为秒级，转成毫秒
        val tsLocal = (if (tsMs < 1_000_000_000_000L) tsMs * 1000 else tsMs) + TZ_OFFSET_MS
        val nowLocal = currentTimeMillis() + TZ_OFFSET_MS
        val tsDayIndex = tsLocal / DAY_MS
        val nowDayIndex = nowLocal / DAY_MS
        // A timestamp later than now gives a negative difference, which falls through to the full
        // date label.
        val dayDiff = (nowDayIndex - tsDayIndex).toInt()
        val timePart = hourMinute(tsLocal)
        return when {
            dayDiff == 0 -> timePart
            dayDiff == 1 -> "昨天 $timePart"
            dayDiff in 2..6 -> "${weekdayLabel(tsDayIndex)} $timePart"
            else -> {
                val dateLabel = dateLabel(tsDayIndex, nowDayIndex)
                "$dateLabel $timePart"
            }
        }
    }

    private fun hourMinute(tsLocal: Long): String {
        // An in-day remainder of 3_723_000 ms gives h=1 and m=2, so the result is "01:02".
        val inDay = tsLocal % DAY_MS
        val h = (inDay / HOUR_MS).toInt()
        val m = ((inDay % HOUR_MS) / MIN_MS).toInt()
        return "${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}"
    }

    private fun weekdayLabel(dayIndex: Long): String {
        // 1970-01-01 是周四（=4），所以 0 对应周四
        val week = ((dayIndex + 4L) % 7L + 7L) % 7L
        return when (week.toInt()) {
            0 -> "周日"
            1 -> "周一"
            2 -> "周二"
            3 -> "周三"
            4 -> "周四"
            5 -> "周五"
            6 -> "周六"
            else -> ""
        }
    }

    private fun dateLabel(tsDayIndex: Long, nowDayIndex: Long): String {
        val tsYear = yearOfDay(tsDayIndex)
        val nowYear = yearOfDay(nowDayIndex)
        val (mo, day) = monthDayOfYear(tsDayIndex)
        return if (tsYear == nowYear) "$mo/$day" else "$tsYear/$mo/$day"
    }

    private fun isLeap(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0)

    /**
     * Subtracts whole years until the remainder fits inside one. Day 365, for example, uses up all
     * of 1970 and leaves 0, giving 1971.
     */
    private fun yearOfDay(dayIndex: Long): Int {
        var d = dayIndex
        var year = 1970
        while (true) {
            val daysInYear = if (isLeap(year)) 366L else 365L
            if (d < daysInYear) return year
            d -= daysInYear
            year++
        }
    }

    /**
     * Repeats the year walk so that d ends as the zero-based day within the timestamp's year.
     */
    private fun monthDayOfYear(dayIndex: Long): Pair<Int, Int> {
        var d = dayIndex
        var year = 1970
        while (true) {
            val daysInYear = if (isLeap(year)) 366L else 365L
            if (d < daysInYear) break
            d -= daysInYear
            year++
        }
        val monthDays = intArrayOf(31, if (isLeap(year)) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        val (month, leftDay) = run {
            var rest = d.toInt()
            for (i in 0 until 12) {
                // In a non-leap year, d=59 loses 31 for January and 28 for February. That leaves
                // 0, which is inside March, giving 3 to 1.
                if (rest < monthDays[i]) return@run (i + 1) to (rest + 1)
                rest -= monthDays[i]
            }
            return@run 1 to (rest + 1)
        }
        return month to leftDay
    }
}
