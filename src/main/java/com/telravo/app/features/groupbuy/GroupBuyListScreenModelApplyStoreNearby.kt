/*
 * Sets store distance and district from a suspending caller. Without coordinates, a positive
 * distance becomes 0 and a notice is posted. Both flows and the filters' distance are then
 * updated, and nothing reloads when distance and district are unchanged.
 */
package com.telravo.app.features.groupbuy

internal suspend fun GroupBuyListScreenModel.applyStoreNearby(
    distanceMeters: Int,
    district: String,
) {
    val resolvedDistance = if (distanceMeters > 0) {
        ensureLocation()
        if (latitude == null || longitude == null) {
            _notice.value = "未获取到位置，已忽略附近距离"
            0
        } else {
            distanceMeters
        }
    } else {
        distanceMeters
    }
    if (resolvedDistance == _storeDistance.value && district == _storeDistrict.value) return
    _storeDistance.value = resolvedDistance
    _storeDistrict.value = district
    _storeFilters.value = _storeFilters.value.copy(distanceMeters = resolvedDistance)
    resetStoresForReload()
    reloadStores()
}
