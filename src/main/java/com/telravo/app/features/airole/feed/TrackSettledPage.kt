/*
 * Streams settledPage, skipping consecutive repeats, into a PageChangeCollector, which updates the
 * model only while the screen is on top.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun trackSettledPage(
	pagerState: PagerState,
	model: RoleFeedScreenModel,
	isTopNow: State<Boolean>,
) {
	snapshotFlow { pagerState.settledPage }
		.distinctUntilChanged()
		.collect(PageChangeCollector(model, isTopNow))
}
