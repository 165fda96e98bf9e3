package com.telravo.app.features.groupbuy

// Default content type for list items: none.
private object SeckillSectionDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
