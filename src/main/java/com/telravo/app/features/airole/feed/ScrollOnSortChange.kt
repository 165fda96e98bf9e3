/*
 * Scrolls to page 0 only when the current sort differs from the stored one. It stores the new sort
 * first, so an unchanged sort does nothing.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 切"综合/最近"后，pager 滚到第 1 页展示新一轮的第一张卡。 */
suspend fun scrollOnSortChange(
	pagerState: PagerState,
	lastSort: MutableState<String>,
	sort: State<String>,
) {
	val curSort = RoleFeedScreen.sort(sort)
	if (RoleFeedScreen.lastSort(lastSort) != curSort) {
		RoleFeedScreen.setLastSort(lastSort, curSort)
		pagerState.scrollToPage(0)
	}
}
