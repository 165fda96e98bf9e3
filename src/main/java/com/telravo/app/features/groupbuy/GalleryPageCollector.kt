/*
 * Copies each emitted page index into a Compose state, so whatever reads that state sees the
 * latest page.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class GalleryPageCollector(
    private val page: MutableState<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        page.value = value
    }
}
