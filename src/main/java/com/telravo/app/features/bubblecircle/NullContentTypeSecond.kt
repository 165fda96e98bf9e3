/*
 * Returns null for every input, so no item gets a distinct type.
 */
package com.telravo.app.features.bubblecircle

object NullContentTypeSecond : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
