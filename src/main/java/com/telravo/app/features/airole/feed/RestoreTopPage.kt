/*
 * Puts the pager back on the model's current index when the screen is on top of the stack, and
 * scrolls only if the page differs.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.config.AppConfig

/**
 * 回到栈顶时，把 pager 滚到 currentIndex（钳位到队列范围内）。
 *
 * 仅 isTop 时跑。
 */
suspend fun restoreTopPage(
	isTop: Boolean,
	model: RoleFeedScreenModel,
	pagerState: PagerState,
	rolesNow: State<List<AiRoleCard>>,
) {
	if (!isTop) return
	val q = RoleFeedScreen.rolesNow(rolesNow)
	if (q.isEmpty()) return
	// The empty check above is required because coerceIn throws when lastIndex is -1. For example,
	// currentIndex 7 with 5 cards gives page 4.
	val targetPage = model.currentIndex.coerceIn(0, q.lastIndex)
	if (pagerState.currentPage != targetPage) {
		if (AppConfig.App.debug) println("🟢 [RoleFeed] 回到栈顶：页码 ${pagerState.currentPage} → $targetPage（离屏时被 0×0 测量打歪）")
		pagerState.scrollToPage(targetPage)
	}
}
