/*
 * Three search result categories; ordinals follow declaration order.
 */
package com.telravo.app.features.search

enum class SearchCategory {
    CONTACTS,
    CHAT_HISTORY,
    NEARBY_GROUPS
}
