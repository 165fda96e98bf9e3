/*
 * Adds a private shortcut that starts a non-clearing first-page load; it returns once the load is
 * launched, not when it finishes.
 */
package com.telravo.app.features.groupbuy

private suspend fun GroupBuyHomeScreenModel.loadFirstPageOnce() = loadFirstPage(false)
