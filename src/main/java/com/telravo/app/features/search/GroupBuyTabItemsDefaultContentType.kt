/*
 * A content-type function that maps every item to null.
 */
package com.telravo.app.features.search

private object GroupBuyTabItemsDefaultContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
