package com.telravo.app.features.forward

/**
 * A key lambda that returns null for any item passed in.
 */
private object ForwardItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
