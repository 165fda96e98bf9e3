/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.telravo.app.features.group.members

internal object NullItemKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
