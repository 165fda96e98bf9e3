/*
 * Key function that ignores its item and always returns null.
 */
package com.telravo.app.features.group.management

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
