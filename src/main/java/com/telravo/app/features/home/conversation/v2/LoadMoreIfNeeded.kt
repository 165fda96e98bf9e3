/*
 * Asks the screen model for the next page only while the shouldLoadMore state currently reads
 * true.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.State
import com.telravo.app.features.home.conversation.ConversationListScreenModel

fun loadMoreIfNeeded(screenModel: ConversationListScreenModel, shouldLoadMore: State<Boolean>) {
    if (shouldLoadMore.value) screenModel.loadMore()
}
