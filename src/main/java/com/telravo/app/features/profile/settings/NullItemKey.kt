/*
 * Ignores the item, so all items share the null content type.
 */
package com.telravo.app.features.profile.settings

/**
 * 列表项默认的 contentType：恒为 null。
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
