/*
 * Turns raw group-buy values from the server (prices in cents, sales counts, distances, ratings,
 * status codes, weekday masks, timestamps) into display strings. Each function stands alone with
 * no shared state or call order. Unknown codes and out-of-range input fall back to an empty string
 * or a fixed label, and groupBuyServerMillis returns null for text it cannot parse.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuyValidity

/**
 * Splits the absolute value to keep the sign outside both parts: -1205 gives "-12.05".
 */
fun groupBuyYuan(cents: Long): String {
    val sign = if (cents < 0) "-" else ""
    val value = kotlin.math.abs(cents)
    return sign + (value / 100) + "." + (value % 100).toString().padStart(2, '0')
}

fun groupBuyPrice(cents: Long): String = "\u00A5" + groupBuyYuan(cents)

fun groupBuySoldLabel(count: Long): String =
    when {
        count < 0 -> ""
        count < 10000 -> "\u5DF2\u552E $count"
        count < 100_000_000 -> {
            // Adding 5000 before dividing rounds half up to tenths of 10,000: 12,345 gives tenths
            // 12, shown as "1.2" plus the suffix, and 10,000 gives 10, shown as "1" with no
            // decimal.
            val tenths = (count * 10 + 5000) / 10000
            val integer = tenths / 10
            val decimal = tenths % 10
            if (decimal == 0L) "\u5DF2\u552E ${integer}\u4E07" else "\u5DF2\u552E $integer.${decimal}\u4E07"
        }
        else -> {
            // Same rounding, in tenths of 100,000,000.
            val tenths = (count * 10 + 50_000_000) / 100_000_000
            val integer = tenths / 10
            val decimal = tenths % 10
            if (decimal == 0L) "\u5DF2\u552E ${integer}\u4EBF" else "\u5DF2\u552E $integer.${decimal}\u4EBF"
        }
    }

fun groupBuyDistanceLabel(meters: Int): String {
    if (meters <= 0) return ""
    if (meters < 1000) return "${meters}m"
    // Rounds to tenths of a kilometre: 1234 m gives 12, shown as "1.2km", and 1950 m gives 20,
    // shown as "2km".
    val tenths = (meters + 50) / 100
    val whole = tenths / 10
    val decimal = tenths % 10
    return if (decimal == 0) "${whole}km" else "$whole.${decimal}km"
}

fun groupBuyRatingText(rating: Double): String {
    if (rating <= 0) return ""
    // Adding 0.5 before truncating rounds half up: 4.26 gives 43, shown as "4.3".
    val tenths = (rating * 10 + 0.5).toInt()
    return "${tenths / 10}.${tenths % 10}"
}

fun groupBuyDealTypeText(dealType: Int): String = when (dealType) {
    1 -> "\u5355\u4EBA\u9910"
    2 -> "\u53CC\u4EBA\u9910"
    3 -> "\u591A\u4EBA\u9910"
    else -> ""
}

fun groupBuyBusinessStatusText(status: Int): String = when (status) {
    1 -> "\u8425\u4E1A\u4E2D"
    2 -> "\u4F11\u606F\u4E2D"
    else -> "\u6682\u505C\u8425\u4E1A"
}

fun groupBuyBusinessHoursText(hours: String): String {
    val value = hours.trim()
    return if (value.isBlank()) "\u8425\u4E1A\u65F6\u95F4\u5F85\u66F4\u65B0" else "\u8425\u4E1A\u65F6\u95F4 $value"
}

fun groupBuyVoucherStatusText(status: Int, serverText: String = ""): String =
    serverText.ifBlank {
        when (status) {
            10 -> "\u5F85\u4F7F\u7528"
            20 -> "\u5904\u7406\u4E2D"
            30 -> "\u5DF2\u4F7F\u7528"
            40 -> "\u5DF2\u8FC7\u671F"
            50 -> "\u5DF2\u9000\u6B3E"
            else -> "\u72B6\u6001\u66F4\u65B0\u4E2D"
        }
    }

// Bit 0 is Monday through bit 6 for Sunday.
fun groupBuyWeekdaysText(mask: Int): String {
    // An empty mask and a mask with all seven bits set both read as every day.
    if (mask == 0 || mask == 0x7F) return "\u6BCF\u5929\u53EF\u7528"
    val names = listOf("\u5468\u4E00", "\u5468\u4E8C", "\u5468\u4E09", "\u5468\u56DB", "\u5468\u4E94", "\u5468\u516D", "\u5468\u65E5")
    return names.filterIndexed { index, _ -> mask and (1 shl index) != 0 }
        .joinToString("\u3001")
        .ifBlank { "\u6BCF\u5929\u53EF\u7528" }
}

fun groupBuyValidityText(validity: GroupBuyValidity): String =
    when {
        // The branches are tried in order, so explicit start and end dates beat a day count.
        validity.start.isNotBlank() && validity.end.isNotBlank() -> "${validity.start} \u81F3 ${validity.end}"
        validity.type == 2 && validity.days > 0 -> "\u8D2D\u4E70\u540E ${validity.days} \u5929\u5185\u6709\u6548"
        validity.end.isNotBlank() -> "\u6709\u6548\u671F\u81F3 ${validity.end}"
        else -> "\u6709\u6548\u671F\u4EE5\u5546\u5BB6\u89C4\u5219\u4E3A\u51C6"
    }

fun groupBuyGroupedCode(code: String): String {
    val normalized = code.filter { it.isLetterOrDigit() }
    // Short codes come back as given, separators included; longer ones are grouped, so
    // "ABCD-1234-EF" becomes "ABCD 1234 EF".
    if (normalized.length < 8) return code
    return normalized.chunked(4).joinToString(" ")
}

fun groupBuyCountdownText(remainingMillis: Long): String {
    // Negative input is clamped, so an expired countdown shows all zeros; 90,061,000 ms shows one
    // day and 01:01:01.
    val totalSeconds = (remainingMillis.coerceAtLeast(0) / 1000).toInt()
    val days = totalSeconds / 86_400
    val hours = totalSeconds % 86_400 / 3_600
    val minutes = totalSeconds % 3_600 / 60
    val seconds = totalSeconds % 60
    val clock = "${hours.toString().padStart(2, '0')}:" +
        "${minutes.toString().padStart(2, '0')}:" +
        seconds.toString().padStart(2, '0')
    return if (days > 0) "${days}天 $clock" else clock
}

// Reads "yyyy-MM-dd HH:mm:ss" as UTC+8 local time and returns epoch millis.
fun groupBuyServerMillis(text: String): Long? {
    val value = text.trim()
    // Fields are read by fixed position without checking separators; extra trailing text is
    // ignored, and non-numeric digits throw and yield null.
    if (value.length < 19) return null
    return try {
        val year = value.substring(0, 4).toInt()
        val month = value.substring(5, 7).toInt()
        val day = value.substring(8, 10).toInt()
        val hour = value.substring(11, 13).toInt()
        val minute = value.substring(14, 16).toInt()
        val second = value.substring(17, 19).toInt()
        val days = daysFromCivil(year, month, day)
        (days * 86_400 + hour * 3_600L + minute * 60L + second - 8 * 3_600L) * 1_000
    } catch (e: Exception) {
        null
    }
}

// Days since 1970-01-01 for a proleptic Gregorian date.
private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
    // Counting years from March puts the leap day at the end of the year; the era division floors
    // for negative years.
    val adjustedYear = year - if (month <= 2) 1 else 0
    val era = if (adjustedYear >= 0) adjustedYear / 400 else (adjustedYear - 399) / 400
    val yearOfEra = adjustedYear - era * 400
    val dayOfYear = (153 * (month + if (month > 2) -3 else 9) + 2) / 5 + day - 1
    val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
    // For 1970-01-01, era 4 and dayOfEra 135080 sum to 719468, so the result is 0.
    return era * 146_097L + dayOfEra - 719_468L
}

fun groupBuySeckillStatusText(status: Int): String =
    when (status) {
        1 -> "即将开始"
        2 -> "抢购中"
        3 -> "已结束"
        else -> "限时秒杀"
    }
