/*
 * Lets a per-conversation content-type function be called by list position: invoke reads
 * items[index] and passes it on, throwing when out of range.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.openim.OpenIMConversationInfo

class ShareContentTypeSecond(
    private val contentType: (OpenIMConversationInfo) -> Any?,
    private val items: List<OpenIMConversationInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
