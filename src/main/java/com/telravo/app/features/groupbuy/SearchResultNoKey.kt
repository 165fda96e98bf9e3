/*
 * Key function that ignores the search item and always returns null.
 */
package com.telravo.app.features.groupbuy

private object SearchResultNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
