package com.telravo.app.features.chat.search

object ResultsItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null, for any input.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
