/*
 * A key function that ignores its argument and always returns null.
 */
package com.telravo.app.features.airole.share

private object NullKey : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? = null
}
