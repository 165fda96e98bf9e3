package com.telravo.app.features.group.members

/**
 * Maps every item to null, whatever it is passed.
 */
internal object NullItemKeyFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
