/*
 * Submits a dislike for a role card through the API. On success in single-role mode it removes the
 * card and pops the screen. In multi mode it removes the card and records a pager page to scroll
 * to. The finally block clears the submitting flag on every outcome, including failure and
 * exceptions.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast

/** 不想聊 / 单角色模式「不想聊 → pop 返回」共用流程：API + ViewModel + 滚动定位 / 返回。 */
suspend fun dislikeRole(
	target: AiRoleCard,
	screen: RoleFeedScreen,
	model: RoleFeedScreenModel,
	roles: State<List<AiRoleCard>>,
	pendingScrollTo: MutableState<Int?>,
	dislikeSubmitting: MutableState<Boolean>,
) {
	try {
		val ok = AiRoleApi.dislike(target.roleId)
		// On failure the card stays and no scroll is recorded.
		if (!ok) {
			AppToast.show("操作失败，请重试")
			return
		}

		// 单角色模式：API 成功 → 移除本地 role + 直接 pop，不动 pagerState
		if (screen.singleRole) {
			model.removeRole(target.roleId)
			AppNavigator.pop()
			return
		}

		// multi 模式：移除本地 role + 记录待滚动的页码
		val rl = RoleFeedScreen.roles(roles)
		// The index must be read before removeRole, since the card is no longer found afterwards.
		val realIdx = rl.indexOfFirst { it.roleId == target.roleId }
		model.removeRole(target.roleId)
		if (realIdx >= 0) {
			// 若移除的是队尾 → 滚到新队尾（钳位）；否则落到原位即为"下一张"
			val targetPage = realIdx.coerceAtMost((RoleFeedScreen.roles(roles).size - 2).coerceAtLeast(0))
			RoleFeedScreen.setPendingScrollTo(pendingScrollTo, targetPage)
		}
	} finally {
		RoleFeedScreen.setDislikeSubmitting(dislikeSubmitting, false)
	}
}
