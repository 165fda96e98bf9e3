/*
 * Resolves the key for position index by handing items[index] to key; the returned key is never
 * null.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.openim.OpenIMConversationInfo

class ShareItemKeyThird(
    private val key: (OpenIMConversationInfo) -> Any,
    private val items: List<OpenIMConversationInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
