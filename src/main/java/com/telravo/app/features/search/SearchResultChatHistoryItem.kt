/*
 * Renders one chat-history search hit by index: it reads the item from the list, passes the shared
 * query along, and binds the click callback to that item.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.openim.SearchResultItemData

class SearchResultChatHistoryItem(
    private val items: List<SearchResultItemData>,
    private val query: String,
    private val onChatHistoryClick: (SearchResultItemData) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        itemIndex: Int,
    ) {
        // An index outside the list throws, as List.get does.
        val result = items[itemIndex]
        ChatHistoryResultItem(
            item = result,
            query = query,
            onClick = { onChatHistoryClick(result) },
        )
    }
}
