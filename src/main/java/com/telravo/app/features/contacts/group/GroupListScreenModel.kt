package com.telravo.app.features.contacts.group

import com.telravo.app.api.model.ChatGroup
import com.telravo.app.core.util.HanPinyin
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.openim.OpenIMGroupInfo

fun OpenIMGroupInfo.toUI(): GroupItemUI {
    // Blank names fall back to the ID, so section and sort order derive from it.
    val displayName = groupName.ifBlank { groupID }
    return GroupItemUI(
        groupID = groupID,
        groupName = displayName,
        faceURL = faceURL,
        memberCount = memberCount,
        section = computeSection(displayName),
        openimGroupId = groupID,
        ownerIsVip = false,
    )
}

fun ChatGroup.toUI(): GroupItemUI {
    val displayName = groupName.ifBlank { groupId }
    // Unparseable memberSize text counts as 0 members.
    return GroupItemUI(
        groupID = groupId,
        groupName = displayName,
        faceURL = portrait,
        memberCount = memberSize.toIntOrNull() ?: 0,
        section = computeSection(displayName),
        openimGroupId = openimGroupId,
        ownerIsVip = ownerIsVip,
        isPrettyNumber = isPrettyNumber,
    )
}

/** 按分组排序（"#" 组置后），组内按拼音、再按群名排序。 */
fun List<GroupItemUI>.sortedByName(): List<GroupItemUI> {
    if (isEmpty()) return this
    // Priority 1 forces the "#" section after all others, overriding plain string order.
    fun sectionPriority(s: GroupItemUI): Int = if (s.section == "#") 1 else 0
    // Pinyin is computed once per item, not on every comparison.
    return this.map { it to HanPinyin.pinyinSpellOfName(it.groupName) }
        .sortedWith(
            compareBy<Pair<GroupItemUI, String>>(
                    { sectionPriority(it.first) },
                    { it.first.section },
                    { it.second },
                )
                .thenBy { it.first.groupName },
        )
        .map { it.first }
}
