/*
 * Applies new deal filters from a suspending caller. A positive distance without coordinates is
 * reset to 0 and a notice is posted, and identical filters skip the reload.
 */
package com.telravo.app.features.groupbuy

internal suspend fun GroupBuyListScreenModel.applyFilters(next: GroupBuyListFilters) {
    val resolvedFilters = if (next.distanceMeters > 0) {
        ensureLocation()
        if (latitude == null || longitude == null) {
            _notice.value = "未获取到位置，已忽略距离筛选"
            next.copy(distanceMeters = 0)
        } else {
            next
        }
    } else {
        next
    }
    if (resolvedFilters == _filters.value) return
    _filters.value = resolvedFilters
    _deals.value = listOf()
    _hasMore.value = false
    _isLoading.value = true
    page = 1
    reload()
}
