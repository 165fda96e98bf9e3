/*
 * Holds three composable lambdas, each drawing one SearchSectionHeader as a lazy list item; as
 * vals, each is built once and then reused.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Section header items shared by the search results list.
object ComposableSingletonsSearchScreenKt {
    /**
     * Header for the contacts section.
     */
    internal val contactsHeader: @Composable LazyItemScope.() -> Unit = {
        SearchSectionHeader("联系人")
    }
    internal val groupsHeader: @Composable LazyItemScope.() -> Unit = {
        SearchSectionHeader("群聊")
    }
    internal val chatHistoryHeader: @Composable LazyItemScope.() -> Unit = {
        SearchSectionHeader("聊天记录")
    }
}
