/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.telravo.app.features.profile

private object NullItemLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
