/*
 * Renders one group search hit by index, passing the shared query for display and a click callback
 * that captures the group read at that index.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.features.contacts.group.GroupItemUI

class SearchResultGroupItem(
    private val items: List<GroupItemUI>,
    private val query: String,
    private val onGroupClick: (GroupItemUI) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        itemIndex: Int,
    ) {
        val group = items[itemIndex]
        SearchGroupItem(
            group = group,
            query = query,
            onClick = { onGroupClick(group) },
        )
    }
}
