package com.telravo.app.features.group.management

/**
 * Always yields null, whatever item it receives.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
