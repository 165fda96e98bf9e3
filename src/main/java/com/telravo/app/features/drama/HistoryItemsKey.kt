/*
 * Turns a history list index into a key by applying key to items[index].
 */
package com.telravo.app.features.drama

private class HistoryItemsKey(
    private val key: (DramaItem) -> Any,
    private val items: List<DramaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
