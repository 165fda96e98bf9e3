package com.telravo.app.features.drama

// Default content type for the theater category list: every item maps to null.
private object TheaterNullKey : (Any?) -> Any? {
    /**
     * All chips share one null type, so any chip can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}
