/*
 * Ignores its argument and always returns null, whatever value is passed.
 */
package com.telravo.app.features.bubblecircle

object DealKeyNull : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
