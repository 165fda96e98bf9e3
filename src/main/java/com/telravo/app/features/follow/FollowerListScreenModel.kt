package com.telravo.app.features.follow

import com.telravo.app.api.model.FollowItem

fun FollowItem.toUI(tab: Int): FollowItemUI {
    return FollowItemUI(
        userId = userId,
        nickname = nickname.ifBlank { "用户${userNo}" },
        portrait = portrait,
        userNo = userNo,
        gender = gender,
        intro = intro,
        isFollowed = isMutual,
        createTime = formatFollowTime(createTime),
        tab = tab,
        isVip = isVip,
        vipLevel = vipLevel,
        isPrettyNumber = isPrettyNumber,
    )
}

/**
 * Turns "yyyy-MM-dd HH:mm:ss" into "MM-dd HH:mm". A date with no time gives "MM-dd". A date with
 * only a year gives the year.
 */
private fun formatFollowTime(createTime: String): String {
    if (createTime.isBlank()) return ""
    return try {
        // Split into date and time parts separated by a space
        val parts = createTime.split(" ")
        val dateStr = if (parts.size > 0) parts[0] else ""
        val timeStr = if (parts.size > 1) parts[1] else ""

        val dateParts = dateStr.split("-")
        val (year, month, day) = Triple(
            if (dateParts.size > 0) dateParts[0] else "",
            if (dateParts.size > 1) dateParts[1] else "",
            if (dateParts.size > 2) dateParts[2] else "",
        )

        // Keeps "HH:mm" and drops the seconds.
        val hm = timeStr.take(5) // hours and minutes

        val currentYear = year
        // An empty first date part, as when the text starts with a space, returns the input
        // unchanged.
        if (currentYear.isEmpty()) return createTime

        // Format as month-day with optional time
        if (month.isNotEmpty() && day.isNotEmpty()) {
            if (hm.isNotEmpty()) "$month-$day $hm" else "$month-$day"
        } else {
            currentYear
        }
    } catch (e: Exception) {
        createTime.take(10) // fallback to date
    }
}
