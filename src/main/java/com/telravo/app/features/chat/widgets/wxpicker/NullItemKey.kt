/*
 * Key function that returns null for every item, whatever its value.
 */
package com.telravo.app.features.chat.widgets.wxpicker

internal data object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
