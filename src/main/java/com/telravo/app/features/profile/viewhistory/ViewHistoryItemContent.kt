/*
 * Draws one view-history row: calling an instance with a LazyItemScope and an index looks up that
 * post and renders a PostCard for it. Each callback is an action object built from the model, the
 * navigator or the post, and it is remembered so recomposition reuses it until those inputs
 * change. All rows share activeVideoPostId, and a row plays video only while its post id equals
 * that value.
 */
package com.telravo.app.features.profile.viewhistory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.PostCard

/* LazyColumn项目内容类。
 * 按索引为浏览历史中的帖子绘制 PostCard。
 *
 * @property items 历史帖子列表
 * @property model ViewHistoryScreenModel实例
 * @property navigator Navigator导航控制器
 * @property activeVideoPostId 当前活跃视频帖子ID状态
 */
class ViewHistoryItemContent(
    private val items: List<CirclePostItem>,
    private val model: ViewHistoryScreenModel,
    private val navigator: Navigator,
    private val activeVideoPostId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or List.get throws.
        val item = items[index]
        // Both menu actions capture this one state object, so the unkeyed remember calls below
        // still change the right flag.
        val showMoreMenu = remember { mutableStateOf(false) }
        // Reading .value here recomposes the row when the active id changes; for example, active
        // "p7" matches only the post whose id is "p7".
        val active = item.id == activeVideoPostId.value
        // 回调按其捕获的对象记忆，避免每次重组都生成新实例
        PostCard(
            item = item,
            onLike = remember(model, item) { LikeAction(model, item) },
            onComment = remember(navigator, item) { OpenBubbleCircleAction(navigator, item) },
            onShare = null,
            onPostClick = remember(navigator, item) { OpenBubbleCircleDetailAction(navigator, item) },
            onImageClick = remember(navigator, item) { OpenBubbleCircleIndexAction(navigator, item) },
            showMoreMenu = showMoreMenu.value,
            onMoreClick = remember { ToggleMoreMenuAction(showMoreMenu) },
            onDismissMoreMenu = remember { DismissMoreMenuAction(showMoreMenu) },
            onAuthorClick = remember(navigator, item) { OpenFriendProfileAction(navigator, item) },
            onGroupClick = remember(item, navigator) { OpenGroupProfileAction(item, navigator) },
            onDealClick = remember(item, navigator) { OpenGroupBuyDealAction(item, navigator) },
            isVideoActive = active,
        )
    }
}
