/*
 * Flips through a list of video posts with vertical drags. Each drag step moves a shared
 * Animatable offset, damped past the first and last page. On release, handleSwipeEnd chooses
 * whether to flip, spring back or ask for more posts. Velocity is estimated from the size and
 * timestamp of the last drag step, which the drag callback stores in shared state. A flip slides
 * the offset a full container height, then writes the new index to both the current and the
 * playing page and clears the pause flag. The post list, hasMoreVideos and isLoadingMore are plain
 * values fixed when the handler is built.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.util.AppLogger
import kotlin.random.Random
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 抖音式上下滑动翻页手势处理器
 */
internal class VideoSwipeDragHandler(
    // ── 数据 ──
    private val videoPosts: List<CirclePostItem>,
    // ── 状态（读取）──
    private val currentPageState: MutableIntState,
    private val dragOffset: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    // ── 配置 ──
    private val flingVelocityThreshold: Float,
    private val swipeMinFractionForFling: Float,
    private val swipePositionThreshold: Float,
    private val hasMoreVideos: Boolean,
    private val containerHeightState: MutableIntState,
    // ── 拖动记录 ──
    private val lastDragMarkState: MutableState<TimeMark>,
    private val lastDragAmountAbsState: MutableFloatState,
    // ── 加载更多 ──
    private val isLoadingMore: Boolean,
    private val onLoadMore: () -> Unit,
    // ── 播放状态（透传给 handleSwipeEnd）──
    private val playingPageState: MutableIntState,
    private val isPausedState: MutableState<Boolean>,
    private val tipMessageState: MutableState<String>,
    private val tipVisibleState: MutableState<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        AppLogger.d("VideoSwipe", "👆 pointerInput 启动 currentPage=${currentPageState.intValue} postsSize=${videoPosts.size}")

        // onDragEnd hands every piece of state and configuration to handleSwipeEnd, which both
        // reads and writes the same shared objects as this handler.
        detectVerticalDragGestures(
            onDragStart = { _ ->
                AppLogger.d("VideoSwipe", "🟢 onDragStart offset=${dragOffset.value}")
            },
            onDragEnd = {
                AppLogger.d("VideoSwipe", "🔴 onDragEnd offset=${dragOffset.value}")
                handleSwipeEnd(
                    scope = scope,
                    dragOffset = dragOffset,
                    flingVelocityThreshold = flingVelocityThreshold,
                    swipeMinFractionForFling = swipeMinFractionForFling,
                    swipePositionThreshold = swipePositionThreshold,
                    videoPosts = videoPosts,
                    hasMoreVideos = hasMoreVideos,
                    containerHeight = containerHeightState,
                    lastDragMark = lastDragMarkState,
                    lastDragAmountAbs = lastDragAmountAbsState,
                    currentPageState = currentPageState,
                    isLoadingMore = isLoadingMore,
                    onLoadMore = onLoadMore,
                    playingPageState = playingPageState,
                    isPausedState = isPausedState,
                    tipMessageState = tipMessageState,
                    tipVisibleState = tipVisibleState
                )
            },
            onDragCancel = {
                AppLogger.d("VideoSwipe", "⚠️ onDragCancel offset=${dragOffset.value}")
                scope.launch {
                    // A cancelled drag always springs back in 200 ms and never changes the page.
                    dragOffset.animateTo(0f, tween(200))
                }
            },
            onVerticalDrag = { _, dragAmount ->
                lastDragMarkState.value = TimeSource.Monotonic.markNow()
                lastDragAmountAbsState.floatValue = Math.abs(dragAmount)
                if (Random.nextInt(10) == 0) {
                    // Random.nextInt(10) == 0 logs roughly one drag event in ten, which keeps
                    // per-frame logging sparse.
                    AppLogger.d("VideoSwipe", "↕️ onVerticalDrag amount=$dragAmount offset=${dragOffset.value}")
                }

                scope.launch {
                    // snapTo is a suspend call, so each drag step is applied in its own launched
                    // coroutine.
                    val newOffset = dragOffset.value + dragAmount
                    // 🌟 边界阻尼：第一页下拉/末页上滑时，位移按 0.4 倍衰减
                    val page = currentPageState.intValue
                    // The 0.4 factor scales only this step, not the whole offset: on page 0 at
                    // offset 0, a +50 step snaps to 20; a further +50 gives 20 + 50 × 0.4 = 40.
                    val isAtTopEdge = page == 0 && newOffset > 0f
                    // The edge test uses the sign of the undamped offset, so damping stops once
                    // the drag crosses back: on page 0 at offset 20, a −50 step gives −30,
                    // undamped. With an empty list, lastIndex is −1, so page 0 also counts as the
                    // bottom edge.
                    val isAtBottomEdge = page >= videoPosts.lastIndex && newOffset < 0f
                    dragOffset.snapTo(
                        if (isAtTopEdge || isAtBottomEdge) dragOffset.value + dragAmount * 0.4f else newOffset
                    )
                }
            }
        )
    }
}

/**
 * 松手判定翻页：位移超过 [swipePositionThreshold]（占容器高度的比例），或最后一次拖动速度超过
 * [flingVelocityThreshold]（px/s）且位移超过 [swipeMinFractionForFling]，就翻到上 / 下一页；否则回弹。
 * 末页再上滑时有更多则加载，否则提示没有更多。
 */
internal fun handleSwipeEnd(
    scope: CoroutineScope,
    dragOffset: Animatable<Float, AnimationVector1D>,
    flingVelocityThreshold: Float,
    swipeMinFractionForFling: Float,
    swipePositionThreshold: Float,
    videoPosts: List<CirclePostItem>,
    hasMoreVideos: Boolean,
    containerHeight: MutableIntState,
    lastDragMark: MutableState<TimeMark>,
    lastDragAmountAbs: MutableFloatState,
    currentPageState: MutableIntState,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    playingPageState: MutableIntState,
    isPausedState: MutableState<Boolean>,
    tipMessageState: MutableState<String>,
    tipVisibleState: MutableState<Boolean>,
) {
    // Coercing to at least 1 keeps the fraction finite while the container height is still 0.
    val height = containerHeight.intValue.toFloat().coerceAtLeast(1f)
    val offset = dragOffset.value
    val fraction = Math.abs(offset) / height
    // This is the time since the last drag step, not that step's duration, and it is at least 1 ms
    // so that the division cannot be by zero.
    val elapsedMs = lastDragMark.value.elapsedNow().inWholeMilliseconds.coerceAtLeast(1L)
    // Example: a last step of 30 px made 10 ms before release gives 30 / 10 × 1000 = 3000 px/s.
    val velocity = lastDragAmountAbs.floatValue / elapsedMs * 1000f
    // Example: with a height of 2000 and an offset of −300, the fraction is 0.15. That flips if it
    // exceeds the position threshold, or if the velocity beats the fling threshold and 0.15
    // exceeds the minimum fling fraction.
    val turn = fraction > swipePositionThreshold || (velocity > flingVelocityThreshold && fraction > swipeMinFractionForFling)
    val page = currentPageState.intValue
    // A negative offset (content pushed up) targets the next page and a positive one the previous
    // page; a zero offset never flips.
    val target = if (!turn || offset == 0f) page else if (offset < 0f) page + 1 else page - 1
    scope.launch {
        when {
            // A target below 0 is a pull-down on the first page, so it springs back like a
            // rejected swipe.
            target == page || target < 0 -> dragOffset.animateTo(0f, tween(200))
            // Swiping past the last post springs back, then either requests more posts or shows a
            // tip.
            target > videoPosts.lastIndex -> {
                dragOffset.animateTo(0f, tween(200))
                if (hasMoreVideos) {
                    if (!isLoadingMore) onLoadMore()
                } else {
                    tipMessageState.value = "没有更多了"
                    tipVisibleState.value = true
                    // The tip stays visible for 1.5 s inside this coroutine before being hidden.
                    kotlinx.coroutines.delay(1500)
                    tipVisibleState.value = false
                }
            }
            else -> {
                // The page index changes only after the slide-out finishes, and the offset is
                // reset to 0 right after, so the new page starts centred.
                dragOffset.animateTo(if (target > page) -height else height, tween(200))
                currentPageState.intValue = target
                playingPageState.intValue = target
                isPausedState.value = false
                dragOffset.snapTo(0f)
                // Loads ahead near the end: with 10 posts, landing on index 8 satisfies 8 >= 8 and
                // calls onLoadMore.
                if (target >= videoPosts.size - 2 && hasMoreVideos && !isLoadingMore) onLoadMore()
            }
        }
    }
}
