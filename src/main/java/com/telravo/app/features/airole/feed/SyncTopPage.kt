/*
 * Observes pairs of settled page and top-of-stack flag, passing on only pairs that differ from the
 * last one. Each pair's collector checks that the screen is on top and the queue is non-empty. The
 * call suspends until its coroutine is cancelled.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.telravo.app.api.model.AiRoleCard
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 监听 settledPage 与栈顶状态的组合变化。
 *
 * 不把 settledPage 与 currentIndex 做跨 tab 同步。
 */
suspend fun syncTopPage(
	pagerState: PagerState,
	isTopNow: State<Boolean>,
	rolesNow: State<List<AiRoleCard>>,
) {
	snapshotFlow {
		pagerState.settledPage to RoleFeedScreen.isTopNow(isTopNow)
	}.distinctUntilChanged().collect { (_, isTop) ->
		if (!isTop) return@collect // 离开时冻结
		val qSize = RoleFeedScreen.rolesNow(rolesNow).size
		if (qSize == 0) return@collect
	}
}
