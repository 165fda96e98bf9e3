/*
 * Turns a per-account content-type function into an index lookup, and an index outside items
 * throws at the list access.
 */
package com.telravo.app.features.contacts

import com.telravo.app.api.model.NotificationAccountInfo

private class NotificationContentTypeAt(
    private val contentType: (NotificationAccountInfo) -> Any,
    private val items: List<NotificationAccountInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
