/*
 * Refreshes mine services; runCatching swallows every Throwable, so a failed refresh is ignored.
 */
package com.telravo.app

import com.telravo.app.features.mineservice.MineServicesManager

suspend fun refreshMineServices() {
    runCatching { MineServicesManager.refresh() }
}
