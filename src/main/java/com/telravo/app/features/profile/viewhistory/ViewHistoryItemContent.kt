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
    /**
     * Reading activeVideoPostId.value here makes this item recompose whenever the shared active id
     * changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Kept per item slot without keys, so it survives recomposition and is not reset if
        // items[index] changes.
        val localFlag = remember { mutableStateOf(false) }
        // One shared id means at most one post with that id counts as active.
        val active = item.id == activeVideoPostId.value
        // Starts false, so the card is reported as not playing until a callback changes localFlag.
        val playing = localFlag.value
        // 回调按其捕获的对象记忆，避免每次重组都生成新实例
        PostCard(
            post = item,
            onPostClick = remember(model, item) { viewHistoryAction1(model, item) },
            onLikeClick = remember(navigator, item) { viewHistoryAction2(navigator, item) },
            onShareClick = null,
            showFullContent = false,
            onLikeCommentClick = remember(navigator, item) { viewHistoryAction3(navigator, item) },
            onFavoriteClick = remember(navigator, item) { viewHistoryAction4(navigator, item) },
            onPlayPauseCallback = remember { stateAction5(localFlag) },
            onVideoFullscreen = remember { stateAction6(localFlag) },
            onVideoTap = remember(navigator, item) { viewHistoryAction7(navigator, item) },
            onVideoRetry = remember(item, navigator) { viewHistoryAction8(item, navigator) },
            onVideoError = remember(item, navigator) { viewHistoryAction9(item, navigator) },
            isVideoActive = active,
            isVideoPlaying = playing
        )
    }
}
