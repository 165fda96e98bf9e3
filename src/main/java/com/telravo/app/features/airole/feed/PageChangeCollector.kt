/*
 * Forwards each emitted page index to the model's onPageChanged, dropping it while isTopNow reads
 * false.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class PageChangeCollector(
	private val model: RoleFeedScreenModel,
	private val isTopNow: State<Boolean>,
) : FlowCollector<Int> {
	override suspend fun emit(value: Int) {
		if (RoleFeedScreen.isTopNow(isTopNow)) {
			model.onPageChanged(value)
		}
	}
}
