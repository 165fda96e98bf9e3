/*
 * Display row for one group member: identity, portrait, role label, whether actions apply, and
 * optional badge flags that default to false.
 */
package com.telravo.app.features.group

data class GroupMemberItemUI(
    val userId: String,
    val nickname: String,
    val portrait: String,
    val memberType: String,
    val roleLabel: String,
    val isActionable: Boolean,
    val isVip: Boolean = false,
    val isPrettyNumber: Boolean = false,
)
