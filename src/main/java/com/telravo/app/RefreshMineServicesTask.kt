/*
 * Refreshes the mine-services list and ignores any Exception it throws.
 */
package com.telravo.app

import com.telravo.app.features.mineservice.MineServicesManager

/** 刷新我的服务列表 */
private suspend fun refreshMineServicesTask() {
    // The caller gets no signal that the refresh failed.
    try {
        MineServicesManager.refresh()
    } catch (e: Exception) {}
}
