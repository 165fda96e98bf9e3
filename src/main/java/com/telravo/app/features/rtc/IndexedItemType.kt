/*
 * Gives null as the content type for every index in items.
 */
package com.telravo.app.features.rtc

class IndexedItemType(
    private val items: List<GroupCallMemberUI>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
