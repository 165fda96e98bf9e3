/*
 * Turns a per-account key function into an index lookup over the given account list.
 */
package com.telravo.app.features.contacts

import com.telravo.app.api.model.NotificationAccountInfo

private class NotificationKeyAt(
    private val key: (NotificationAccountInfo) -> Any,
    private val items: List<NotificationAccountInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
