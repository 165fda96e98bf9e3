/*
 * A function object that ignores its argument and always returns null.
 */
package com.telravo.app.features.profile.vip

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(_item: Any?) = null
}
