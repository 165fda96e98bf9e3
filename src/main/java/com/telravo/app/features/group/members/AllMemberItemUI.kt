/*
 * Holds one group member's display fields as an immutable data class, whose last three fields have
 * defaults and may be omitted.
 */
package com.telravo.app.features.group.members

data class AllMemberItemUI(
    val userId: String,
    val userNo: String,
    val nickname: String,
    val portrait: String,
    val memberType: String,
    val muteEndTime: Long,
    val section: String,
    val isVip: Boolean = false,
    val isPrettyNumber: Boolean = false,
    val platformBalance: String = ""
)
