/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.telravo.app.features.groupbuy

object CategoryStoreNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
