/*
 * Resets deals to page 1 and reloads in the caller's coroutine, optionally clearing the list
 * first.
 */
package com.telravo.app.features.groupbuy

internal suspend fun GroupBuyListScreenModel.loadFirstPage(clear: Boolean) {
    if (clear) {
        _deals.value = listOf()
        _hasMore.value = false
    }
    _isLoading.value = true
    page = 1
    reload()
}
