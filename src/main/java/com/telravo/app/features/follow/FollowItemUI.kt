/*
 * Holds one followed or following user's row data, with a gender symbol derived from the raw
 * gender code.
 */
package com.telravo.app.features.follow

data class FollowItemUI(
    val userId: Long,
    val nickname: String,
    val portrait: String,
    val userNo: String,
    val gender: String,
    val intro: String,
    val isMutual: Boolean,
    val formattedTime: String,
    val tab: Int = 0,
    val isVip: Boolean = false,
    val vipLevel: Long = 0,
    val isPrettyNumber: Boolean = false,
) {
    /**
     * Recomputed on each read: code "1" gives ♂, "2" gives ♀, and any other value, including
     * empty, gives an empty string.
     */
    val genderLabel: String
        get() = when (gender) {
            "1" -> "♂"
            "2" -> "♀"
            else -> ""
        }
}
