/*
 * Renders the group row at the given index and, when it is tapped, pushes that group's profile
 * screen with its ID, name, avatar, member count and OpenIM ID.
 */
package com.telravo.app.features.contacts.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.features.group.GroupProfileScreen

/**
 * 渲染第 [index] 项：分组行（非分组末项时第二个参数为 true）；点击整行跳转到群主页。
 */
@Composable
internal fun LazyItemScope.GroupItemContent(
    index: Int,
    items: List<GroupItemUI>,
    sectionGroups: List<GroupItemUI>,
    navigator: Navigator,
) {
    val item = items[index]
    // The flag is false only for the item whose groupID matches the last entry of sectionGroups,
    // which must not be empty because last() throws on an empty list.
    val notLast = sectionGroups.last().groupID != item.groupID
    GroupItemRow(
        item,
        notLast,
        {
            navigator.push(
                GroupProfileScreen(
                    item.groupID,
                    item.groupName,
                    item.faceURL,
                    item.memberCount,
                    "",
                    true,
                    item.openimGroupId,
                ),
            )
        },
    )
}
