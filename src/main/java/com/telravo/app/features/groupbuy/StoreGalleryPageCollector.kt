/*
 * Writes every page number emitted by a flow into a Compose MutableIntState, so readers of that
 * state see the latest page.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

// 收集门店图库页码变化的 FlowCollector，复用 MutableIntState 代理
private class StoreGalleryPageCollector(
    private val pageDelegate: MutableIntState
) : FlowCollector<Int> {
    override suspend fun emit(page: Int) { pageDelegate.intValue = page }
}
