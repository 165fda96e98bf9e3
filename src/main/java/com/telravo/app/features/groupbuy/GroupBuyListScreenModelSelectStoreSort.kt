/*
 * Switches the store sort in the caller's coroutine. Distance sort without coordinates only posts
 * a notice and leaves the sort unchanged.
 */
package com.telravo.app.features.groupbuy

internal suspend fun GroupBuyListScreenModel.selectStoreSort(key: String) {
    if (key == GroupBuySort.DISTANCE.key) {
        ensureLocation()
        if (latitude == null || longitude == null) {
            _notice.value = "未获取到位置，无法按距离排序"
            return
        }
    }
    _storeSort.value = key
    resetStoresForReload()
    reloadStores()
}
