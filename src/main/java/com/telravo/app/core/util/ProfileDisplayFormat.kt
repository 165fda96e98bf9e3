package com.telravo.app.core.util

/**
 * 个人信息 / 置顶宣言共用的本地化展示格式。
 *
 * - 性别：`male`→男，`female`→女；未识别→null，或由调用方兜底为「**保密**」
 * - 年龄：按出生日期（`YYYY-MM-DD` / `YYYY/MM/DD`）算**周岁**（未到生日少一岁）；生日非法 / 取不到 → null
 * - 「`性别·年龄`」组合：性别未知时只显年龄；两者都没有 → null（由调用方兜底）
 * - 地区：按 regionManual 选用手动「省份·市」或 IP 定位；都没有→「**地区未设置**」
 */

/**
 * 性别标签：未知返回 null。
 * `gender` 可能是 `male`/`female`、`m`/`f`、`1`/`2` 或 `男`/`女`；无法判定 → null。
 */
fun genderLabelOrNull(gender: String?): String? = when (gender?.trim()?.lowercase()) {
    "male", "m", "1", "男" -> "男"
    "female", "f", "2", "女" -> "女"
    else -> null
}

private const val DAY_MS = 86_400_000L
/**
 * "Today" uses a fixed UTC+8, whatever the device time zone, so ages roll over at midnight in that
 * zone.
 */
private const val TZ_OFFSET_MS = 8 * 3_600_000L // UTC+8

private fun isLeapYear(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0)

/**
 * 把自 1970-01-01 起的天数序数转为公历 `(year, month, day)` —— 纯算术。
 */
private fun ymdFromDayIndex(dayIndex: Long): Triple<Int, Int, Int> {
    // Expects dayIndex >= 0 and walks one year at a time from 1970; for example, index 365 gives
    // 1971-01-01.
    var days = dayIndex
    var year = 1970
    while (true) {
        val inYear = if (isLeapYear(year)) 366L else 365L
        if (days < inYear) break
        days -= inYear
        year++
    }
    val mdays = intArrayOf(31, if (isLeapYear(year)) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    var month = 1
    // days is zero-based within the year; for example, 59 in a non-leap year gives 60, minus 31
    // and 28, which is March 1.
    var day = days.toInt() + 1
    for (m in 0..11) {
        if (day <= mdays[m]) break
        day -= mdays[m]
        month++
    }
    return Triple(year, month, day)
}

/**
 * 解析 `YYYY-MM-DD` / `YYYY/MM/DD` 并按 UTC+8 算周岁。
 * 格式非法 / 年份不在 `1900..2100` / 结果不在 `0..150` → null。
 */
fun ageFromBirthday(birthday: String?): Int? {
    val s = birthday?.trim() ?: return null
    // Either separator splits the string; "1990/05/20" gives three parts, and any parts after the
    // third are ignored.
    val parts = s.split("-", "/")
    if (parts.size < 3) return null
    val y = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    val d = parts[2].toIntOrNull() ?: return null
    // Day 31 passes for every month, so "2000-02-31" is accepted and compared as falling after Feb
    // 28.
    if (y !in 1900..2100 || m !in 1..12 || d !in 1..31) return null
    // 今日（UTC+8 本地日）逐字段 → 周岁：未到生日少一岁
    val (ty, tm, td) = ymdFromDayIndex((currentTimeMillis() + TZ_OFFSET_MS) / DAY_MS)
    var age = ty - y
    // For example, born 2000-06-15 and today 2024-06-14 gives 24 - 1 = 23.
    if (tm < m || (tm == m && td < d)) age -= 1
    // A birthday in the future gives a negative age, which returns null.
    return age.takeIf { it in 0..150 }
}

/** 单字段年龄标签：算得出返回 `「{age}岁」`，否则 null（由调用方决定兜底）。 */
fun ageLabelOrNull(birthday: String?): String? = ageFromBirthday(birthday)?.let { "${it}岁" }

/**
 * `性别·年龄`。性别无法解析时显「保密」、年龄算不出时省略。
 * @param birthday 出生日期（YYYY-MM-DD）
 */
fun formatGenderAge(gender: String?, birthday: String?): String = buildString {
    // Unlike genderLabelOrNull, an unknown gender becomes 保密, so the string always starts with a
    // gender.
    val gen = when (gender?.trim()?.lowercase()) {
        "male", "m", "1", "男" -> "男"
        "female", "f", "2", "女" -> "女"
        else -> "保密"
    }
    append(gen)
    val computed = ageFromBirthday(birthday)
    if (computed != null) {
        append("·")
        append("${computed}岁")
    }
}
/**
 * 「`性别·年龄`」**组合串**；性别与年龄都缺省时返回 null（调用方据此兜底）。
 * - 只有其中一段时只返回该段
 * - 年龄算得出返 `${age}岁`
 * @param birthday 出生日期（YYYY-MM-DD）
 */
fun genderAgeLabelOrNull(gender: String?, birthday: String?): String? {
    val gen = genderLabelOrNull(gender)
    val ageLabel = ageFromBirthday(birthday)?.let { "${it}岁" }
    return when {
        gen != null && ageLabel != null -> "$gen·$ageLabel"
        gen != null -> gen
        ageLabel != null -> ageLabel
        else -> null
    }
}

/**
 * 地区展示串；取不到时返回「**地区未设置**」。生效规则见 [regionLabelOrNull]。
 *
 * @param ipRegion 服务端 IP 自动定位串
 * @param province 手动省份
 * @param city     手动城市
 * @param regionManual 是否用户手动选过地区
 */
fun formatRegion(ipRegion: String?, province: String?, city: String?, regionManual: Boolean): String =
    regionLabelOrNull(ipRegion, province, city, regionManual) ?: "地区未设置"

/**
 * 与 [formatRegion] 同生效模式，但**取不到地区时返回 null**。
 * - [regionManual] = true → 优先手动的「省份·市」（省市相同只显一个），没有再回退 IP 定位
 * - [regionManual] = false → 优先 IP 定位 [ipRegion]，没有再回退手动省份
 */
fun regionLabelOrNull(ipRegion: String?, province: String?, city: String?, regionManual: Boolean): String? {
    val prov = province?.trim().orEmpty()
    val cityT = city?.trim().orEmpty()
    val manualText = when {
        // A province equal to the city shows once, so "北京" and "北京" give "北京".
        prov.isNotEmpty() && cityT.isNotEmpty() -> if (prov == cityT) prov else "$prov·$cityT"
        prov.isNotEmpty() -> prov
        cityT.isNotEmpty() -> cityT
        else -> null
    }
    // A blank ipRegion counts as absent.
    val ip = ipRegion?.trim().orEmpty().ifEmpty { null }
    // The non-manual fallback uses prov alone, so a city with no province yields null there.
    return when {
        // 用户手动选过 → 用手动省·市，没有再用 IP
        regionManual -> manualText ?: ip
        // 默认：用 IP 自动定位，没有再用手动省份
        else -> ip ?: prov.ifEmpty { null }
    }
}
