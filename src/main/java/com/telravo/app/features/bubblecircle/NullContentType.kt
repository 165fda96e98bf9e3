/*
 * A content-type function that ignores its item and always returns null.
 */
package com.telravo.app.features.bubblecircle

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
