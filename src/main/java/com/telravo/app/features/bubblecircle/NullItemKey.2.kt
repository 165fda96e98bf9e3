package com.telravo.app.features.bubblecircle

/**
 * Key function that ignores its argument and always returns null.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
