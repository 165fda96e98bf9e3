package com.telravo.app.features.search

// Default content type: every item has none.
object SearchResultChatHistoryNullLookup : (Any?) -> Nothing? {
    /**
     * Returns null for every value, including null, so all items get the same content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
