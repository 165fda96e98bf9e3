/*
 * A function object that ignores its argument and always returns null.
 */
package com.telravo.app.features.airole.feed

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
