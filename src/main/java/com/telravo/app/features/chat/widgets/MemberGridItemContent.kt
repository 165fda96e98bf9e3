/*
 * Keeps the member list and pick callback so grid item content can be produced from an index
 * alone.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.openim.OpenIMGroupMembersInfo

private class MemberGridItemContent(
    private val items: List<OpenIMGroupMembersInfo>,
    private val onPick: (OpenIMGroupMembersInfo) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The index must lie within items, since List.get throws otherwise.
        MemberGridItem(items[index], onPick)
    }
}
