package com.telravo.app.features.search

import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.model.FriendModel01
import com.telravo.app.api.model.GroupSearchItem
import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.features.contacts.group.GroupItemUI
import com.telravo.app.openim.SearchResultItemData

private const val APPLY_HANDLE_PENDING = 0

/** 单聊结果：从会话 ID 中找出有备注的用户，补上好友备注。 */
internal fun SearchResultItemData.withFriendRemark(
    remarks: Map<String, String>,
): SearchResultItemData {
    // Only conversation type 1 gets a remark; every other type comes back unchanged.
    if (conversationType != 1) return this
    // "si_a_b" splits into a and b, and the first part with a remark wins; with none, the item is
    // unchanged.
    val uid = conversationID.removePrefix("si_").split("_")
        .firstOrNull { remarks.containsKey(it) } ?: return this
    return copy(remark = remarks.getValue(uid))
}

/** 缓存好友 → 联系人条目。 */
internal fun FriendModel01.toContactUI(): ContactItemUI {
    // A blank nickname falls back to userId, so the section also comes from the ID.
    val name = nickname.ifBlank { userId }
    return ContactItemUI(
        userId,
        name,
        portrait,
        "",
        name.computeSection(),
    )
}

/** 群搜索条目 → 群列表条目。 */
internal fun GroupSearchItem.toGroupUI(): GroupItemUI {
    val name = groupName.ifBlank { groupId.toString() }
    return GroupItemUI(
        id = groupId.toString(),
        name = name,
        portrait = portrait,
        memberTotal = 0,
        section = name.computeSection(),
        isPrettyNumber = isPrettyNumber,
        groupNo = groupNo,
    )
}

/**
 * 我的群本地搜索：群名 / groupNo / groupId / openimGroupId 子串（忽略大小写），trim 后非空。
 */
internal fun ChatGroup.matchesMyGroupKeyword(keyword: String): Boolean {
    val trimmed = keyword.trim()
    // Without this check, an empty keyword would match every group, because contains("") is always
    // true.
    if (trimmed.isBlank()) return false
    return groupName.contains(trimmed, ignoreCase = true) ||
        (groupNo.isNotBlank() && groupNo.contains(trimmed, ignoreCase = true)) ||
        (groupId.isNotBlank() && groupId.contains(trimmed, ignoreCase = true)) ||
        (openimGroupId.isNotBlank() && openimGroupId.contains(trimmed, ignoreCase = true))
}

/** 我的群缓存 → 群列表条目。 */
internal fun ChatGroup.toMyGroupUI(): GroupItemUI {
    val name = groupName.ifBlank { groupId }
    // A memberTotal that is not an integer shows as 0.
    return GroupItemUI(
        id = groupId,
        name = name,
        portrait = portrait,
        memberTotal = memberTotal.toIntOrNull() ?: 0,
        section = name.computeSection(),
        openimGroupId = openimGroupId,
        groupNo = groupNo,
    )
}
