/*
 * A function object that ignores its argument and always returns null.
 */
package com.telravo.app.features.chat.widgets

/**
 * 默认的 contentType：对任意 item 都返回 null。
 */
private object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
