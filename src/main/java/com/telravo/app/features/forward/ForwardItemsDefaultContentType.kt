/*
 * A content-type lambda that returns null for any item.
 */
package com.telravo.app.features.forward

private object ForwardItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
