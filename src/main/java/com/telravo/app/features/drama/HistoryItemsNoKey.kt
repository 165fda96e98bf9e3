/*
 * Key function that returns null for every history item, so no key is supplied.
 */
package com.telravo.app.features.drama

private object HistoryItemsNoKey : (DramaItem) -> Any? {
    override fun invoke(item: DramaItem) = null
}
