/*
 * Consumes a pending page once, clamps it to the current list and scrolls there.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telravo.app.api.model.AiRoleCard

/** 「不想聊」后滚到记录的待定页码（钳位到新队列范围内）。 */
suspend fun scrollToPendingPage(
	pagerState: PagerState,
	pendingScrollTo: MutableState<Int?>,
	roles: State<List<AiRoleCard>>,
) {
	val target = RoleFeedScreen.pendingScrollTo(pendingScrollTo) ?: return
	// While the list is empty the pending value is kept for a later run.
	if (RoleFeedScreen.roles(roles).isEmpty()) return
	RoleFeedScreen.setPendingScrollTo(pendingScrollTo, null)
	// For example, a pending 3 with 3 cards gives page 2.
	val safeTarget = target.coerceIn(0, RoleFeedScreen.roles(roles).lastIndex)
	pagerState.scrollToPage(safeTarget)
}
