package com.telravo.app.features.drama

// Default content type for the search grid: every item maps to null.
private object SearchPageNullKey : (Any?) -> Any? {
    /**
     * One null type for every item lets any cell reuse another.
     */
    override fun invoke(item: Any?): Any? = null
}
