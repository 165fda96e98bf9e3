/*
 * Renders one search result. Invoking it with an index looks up that message in items and draws
 * ResultRow with the query and group flag, passing the same item back to onItemClick on click.
 */
package com.telravo.app.features.chat.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.features.chat.MessageItemUI

class ResultsItemContent(
    private val items: List<MessageItemUI>,
    private val query: String,
    private val isGroup: Boolean,
    private val onItemClick: (MessageItemUI) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val ui = items[i]
        ResultRow(ui, query, isGroup) { onItemClick(ui) }
    }
}
