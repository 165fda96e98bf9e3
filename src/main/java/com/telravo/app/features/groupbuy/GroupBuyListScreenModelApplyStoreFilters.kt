/*
 * Applies store filters from a suspending caller. A positive distance without coordinates is reset
 * to 0 and a notice is posted. The resulting distance is then mirrored into the separate distance
 * flow, and the list reloads unless the filters are unchanged.
 */
package com.telravo.app.features.groupbuy

internal suspend fun GroupBuyListScreenModel.applyStoreFilters(next: GroupBuyStoreFilters) {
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
    if (resolvedFilters == _storeFilters.value) return
    _storeFilters.value = resolvedFilters
    _storeDistance.value = resolvedFilters.distanceMeters
    resetStoresForReload()
    reloadStores()
}
