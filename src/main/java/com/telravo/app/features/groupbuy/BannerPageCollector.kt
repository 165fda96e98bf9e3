/*
 * Flow collector that writes each emitted Int into a Compose MutableState, overwriting whatever
 * value it held before.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class BannerPageCollector(
    private val pageDelegate: MutableState<Int>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        pageDelegate.value = value
    }
}
