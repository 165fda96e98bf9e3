/*
 * Shows shop goods as a two-column staggered grid with cards, an optional header, pull-to-refresh,
 * loading and empty states, and paging. ShopGoodsGridView owns one grid state and runs several
 * effects off it. One samples the first visible item into a ShopScrollAnchor while the screen is
 * on top, and a SideEffect scrolls back to that anchor on return. Another uses shopVideoPlayIds to
 * decide which cards get autoPlayVideo in ShopGoodsCardView, and a last one calls onLoadMore near
 * the end. ShopPullRefresh adds the refresh container only when a refresh callback is given.
 */
package com.telravo.app.features.shop.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridLayoutInfo
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.core.util.localIsTopScreen
import com.telravo.app.features.chat.preview.VideoPlayerView
import com.telravo.app.features.profile.userposts.LoadMoreFooter
import com.telravo.app.features.shop.shopSoldLabel
import com.telravo.app.features.shop.shopStockLabel
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.shop
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Both grid branches use this fixed lane count. Because shopVideoPlayIds keeps at most one video
 * per lane, it also caps how many cards play at once at two.
 */
private const val SHOP_GRID_COLUMNS = 2

// 瀑布流网格项的横向与纵向间距
private val ShopGoodsGridVerticalSpacing = 10.dp
// 商品项 key 的前缀，用于滚动定位与视频可见性判定
private const val SHOP_GOODS_KEY_PREFIX = "goods_"

/**
 * 商品卡片：正方形封面，视频商品可自动播放（首帧出现后淡出封面），
 * 下方依次为标题、副标题、价格与已售/库存信息。
 */
@Composable
fun ShopGoodsCardView(
    item: ShopGoodsCard,
    onClick: (ShopGoodsCard) -> Unit,
    modifier: Modifier = Modifier,
    /** 是否自动播放该商品的视频（仅当商品带视频时生效）。 */
    autoPlayVideo: Boolean = false
) {
    // Needs both the flag and a non-blank URL, so a card flagged for autoplay without a video
    // shows only its cover. It also keys the readiness state below.
    val playVideo = autoPlayVideo && item.videoUrl.isNotBlank()
    // The click lambda is remembered on item and onClick, so clickableNoRipple gets the same
    // lambda across recompositions until either changes.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shopCardShape)
            .background(ShopColors.cardBg)
            .clickableNoRipple(remember(item, onClick) { { onClick(item) } })
    ) {
        // Layers stack in composition order: cover, then video, then the virtual badge, then the
        // unsellable overlay last, so the overlay covers everything else.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(ShopColors.tagBg)
        ) {
            // Readiness resets when the URL changes or playback stops, so a new player stays
            // covered until its own first frame.
            var videoReady by remember(item.videoUrl, playVideo) { mutableStateOf(false) }
            // 视频首帧渲染后淡出封面
            val coverAlpha by animateFloatAsState(
                targetValue = if (videoReady && playVideo) 0f else 1f,
                animationSpec = tween(200),
                label = "shopCardCoverAlpha"
            )
            // The cover stays composed under the player and only fades. Alpha goes 1 to 0 over 200
            // ms after the first frame, and back to 1 when playback stops, because readiness is
            // reset.
            AsyncImage(
                model = item.cover,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(coverAlpha),
                contentScale = ContentScale.Crop
            )
            // The player exists only while playVideo is true. Dropping the card from the play set
            // removes the player from composition.
            if (playVideo) {
                // The player is muted, loops and has no controller. Its first rendered frame flips
                // videoReady, which starts the cover fade.
                VideoPlayerView(
                    source = item.videoUrl,
                    modifier = Modifier.fillMaxSize(),
                    autoPlay = true,
                    showController = false,
                    loop = true,
                    muted = true,
                    fillBounds = true,
                    onFirstFrameRendered = { videoReady = true }
                )
            }
            // Drawn after the player, so the badge stays visible over a playing video.
            if (item.isVirtual) {
                // 左上角虚拟商品角标
                Text(
                    text = "虚拟商品",
                    modifier = Modifier
                        .padding(6.dp)
                        .background(ShopColors.accent, RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                )
            }
            // Semi-transparent black over the whole square. Because it is the last layer, it dims
            // the badge and any video as well.
            if (!item.sellable) {
                // 不可售遮罩：无价格视为暂不可售，否则视为已售完
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x99000000)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (item.priceCents <= 0L) "暂不可售" else "已售完",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            // Two lines at most with ellipsis. Card heights differ with title length and subtitle
            // presence, and the staggered grid absorbs that.
            Text(
                text = item.title,
                color = ShopColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The spacer sits inside the condition, so a blank subtitle leaves no gap.
            if (item.subtitle.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = item.subtitle,
                    color = ShopColors.hintText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            ShopPriceText(priceCents = item.priceCents, maxPriceCents = item.maxPriceCents)
            Spacer(modifier = Modifier.height(4.dp))
            // Sold label on the left. The weighted spacer pushes the stock label to the right
            // edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 已售标签为空时不显示
                val soldLabel = remember(item.soldCount) { shopSoldLabel(item.soldCount) }
                if (soldLabel.isNotEmpty()) {
                    Text(
                        text = soldLabel,
                        color = ShopColors.hintText,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
                // Takes the remaining width, so the stock label stays right-aligned even when the
                // sold label is hidden.
                Spacer(modifier = Modifier.weight(1f))
                // The stock label appears only for zero or negative stock. Positive stock shows
                // nothing here.
                if (item.stock <= 0) {
                    val stockLabel = remember(item.stock) { shopStockLabel(item.stock) }
                    Text(
                        text = stockLabel,
                        color = ShopColors.accent,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

// ── 视频自动播放调度 ──────────────────
private const val SHOP_VIDEO_PLAY_SETTLE_MS = 120L

/** 视频卡在可见区的面积占比阈值（≥ 60% 才视为可播）。 */
private const val SHOP_VIDEO_VISIBLE_RATIO = 0.6f

/** 从滚动布局快照里，按「每列（lane）只取可见占比最高且 ≥ 60% 的那张视频卡」算出应播放的商品 id 集合。 */
private fun shopVideoPlayIds(layoutInfo: LazyStaggeredGridLayoutInfo, videoIds: Set<Long>): Set<Long> {
    // With no video goods there is nothing to play, so the layout scan is skipped.
    if (videoIds.isEmpty()) return emptySet()
    val viewportHeight = layoutInfo.viewportSize.height
    // Before the first measurement the viewport height is zero and no card can be judged visible.
    if (viewportHeight <= 0) return emptySet()
    val bestByLane = HashMap<Int, Pair<Long, Float>>()
    for (item in layoutInfo.visibleItemsInfo) {
        // Only string keys with the goods prefix and a numeric suffix count. Header, empty-state
        // and footer items fall through.
        val key = item.key as? String ?: continue
        if (!key.startsWith(SHOP_GOODS_KEY_PREFIX)) continue
        val id = key.removePrefix(SHOP_GOODS_KEY_PREFIX).toLongOrNull() ?: continue
        // Zero-height items are skipped, which also keeps the ratio below from dividing by zero.
        if (id !in videoIds || item.size.height <= 0) continue
        val top = item.offset.y
        // Visible pixels are the overlap of the item span with the viewport. With height 400 and
        // viewport 800: top -100 gives min(300,800)-max(-100,0)=300, ratio 0.75, which plays. Top
        // 600 gives 800-600=200, ratio 0.5, which is rejected.
        val visible = (minOf(top + item.size.height, viewportHeight) - maxOf(top, 0)).toFloat()
        val ratio = visible / item.size.height
        if (ratio < SHOP_VIDEO_VISIBLE_RATIO) continue
        // An empty lane defaults to ratio -1, so the first eligible card wins it. The strict
        // comparison keeps the earlier card on a tie.
        val (_, bestRatio) = bestByLane[item.lane] ?: (Long.MIN_VALUE to -1f)
        if (ratio > bestRatio) bestByLane[item.lane] = id to ratio
    }
    // The result holds at most one id per lane, and it is a Set. That lets distinctUntilChanged
    // compare results by content and ignore order.
    return bestByLane.values.mapTo(LinkedHashSet()) { it.first }
}

/**
 * 商品网格（瀑布流 + 下拉刷新 + 触底加载更多）。
 * 位于顶层页面时记录滚动锚点，从其它页面返回时恢复到离开时的位置；
 * 同时按可见占比调度视频卡的自动播放。
 */
@Composable
fun ShopGoodsGridView(
    goods: List<ShopGoodsCard>,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onGoodsClick: (ShopGoodsCard) -> Unit,
    modifier: Modifier = Modifier,
    emptyText: String = "暂无商品",
    emptyActionText: String? = null,
    onEmptyAction: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(12.dp, 12.dp, 12.dp, 24.dp),
    // 可选头部，作为网格项随网格一起滚动
    // 列表为空时仅当 headerWhenEmpty=true 才渲染头部
    header: (LazyStaggeredGridScope.() -> Unit)? = null,
    headerWhenEmpty: Boolean = false,
    // 下拉刷新；不传则不包裹刷新容器
    onRefresh: (() -> Unit)? = null,
    isRefreshing: Boolean = false
) {
    // One state is shared by every effect and by both grid branches. Switching between the
    // empty-with-header grid and the full grid keeps the same scroll position.
    val gridState = rememberLazyStaggeredGridState()

    // 当前页面是否位于顶层
    val listIsTop = localIsTopScreen.current
    // Plain remember, so the anchor survives recomposition but not leaving composition.
    val scrollAnchor = remember { ShopScrollAnchor() }

    // 位于顶层时持续采样首个可见项，记录滚动锚点；key 变化时重启
    LaunchedEffect(gridState, listIsTop, goods) {
        // Off the top screen nothing is sampled, so the anchor keeps the last sample taken while
        // on top. The restore below depends on this.
        if (!listIsTop) return@LaunchedEffect
        // The block re-runs whenever the layout info or scroll position it reads changes. Each run
        // emits a fresh sample to the collector along with the current goods.
        snapshotFlow {
            val info = gridState.layoutInfo
            val first = gridState.firstVisibleItemIndex
            // Null when the first visible index is missing from visibleItemsInfo. The key is kept
            // only if it is a String.
            val pinned = info.visibleItemsInfo.find { it.index == first }
            ShopScrollSample(
                viewportHeight = info.viewportSize.height,
                itemIndex = first,
                itemKey = pinned?.key as? String,
                scrollOffset = gridState.firstVisibleItemScrollOffset
            )
        }.collect(ScrollAnchorCollector(goods, scrollAnchor))
    }

    // 从其它页面回到顶层时，按锚点 key 恢复到离开时的位置
    val wasTop = remember { mutableStateOf(listIsTop) }
    // Runs after every successful composition. It finds the top-state transition by comparing
    // against the value stored from the previous run.
    SideEffect {
        // Leaving sets the flag to false. The first composition back on top sees top=true and
        // wasTop=false, so only that composition restores.
        val backFromOtherPage = listIsTop && !wasTop.value
        // Updated before any early return, so one return to the top screen triggers at most one
        // restore.
        wasTop.value = listIsTop
        if (!backFromOtherPage) return@SideEffect
        val key = scrollAnchor.key ?: return@SideEffect
        // Rebuilds the grid key from each goods id. If a reload removed the anchored item, idx is
        // -1 and the position is left as it is.
        val idx = goods.indexOfFirst { SHOP_GOODS_KEY_PREFIX + it.id == key }
        if (idx < 0) return@SideEffect
        // Turns the goods index into a grid index. For example, goods index 5 with headerOffset 2
        // targets grid item 7.
        val targetIdx = idx + scrollAnchor.headerOffset
        // 已在目标项上则不再跳转
        if (gridState.firstVisibleItemIndex == targetIdx) return@SideEffect
        // requestScrollToItem needs no coroutine, which is why it can be called straight from a
        // SideEffect.
        gridState.requestScrollToItem(targetIdx, scrollAnchor.offset)
    }

    // 视频自动播放：按当前可见布局算出应播放的商品 id 集合，不在顶层时清空
    val videoIds = remember(goods) {
        // Recomputed only when the goods list changes, which also restarts the video effect below.
        goods.filter { it.videoUrl.isNotBlank() }.mapTo(LinkedHashSet()) { it.id }
    }
    // Held outside the effect so the last set persists across effect restarts. Each card reads it
    // to get autoPlayVideo.
    val playingVideoIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    LaunchedEffect(gridState, listIsTop, videoIds) {
        // Leaving the top screen clears the set, so every card drops its player while another page
        // covers this one.
        if (!listIsTop) { playingVideoIds.value = emptySet(); return@LaunchedEffect }
        // Scrolling that keeps the same play set does not rewrite the state. A new set replaces
        // the previous one at once.
        snapshotFlow { shopVideoPlayIds(gridState.layoutInfo, videoIds) }
            .distinctUntilChanged()
            .collectLatest { playingVideoIds.value = it }
    }

    // 触底 → 触发分页加载：根据最后一个可见项与总项数判断
    val currentHasMore = rememberUpdatedState(hasMore)
    // rememberUpdatedState lets the long-lived paging effect read the latest flags and callback
    // without restarting.
    val currentIsLoadingMore = rememberUpdatedState(isLoadingMore)
    val currentOnLoadMore = rememberUpdatedState(onLoadMore)
    // Keyed only on gridState, so the effect lives as long as this composable.
    LaunchedEffect(gridState) {
        snapshotFlow {
            // An empty visible list counts as index 0. The total includes header and footer items.
            val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible to gridState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (lastIndex, total) ->
                if (currentHasMore.value &&
                    !currentIsLoadingMore.value &&
                    lastIndex >= total - 4
                ) {
                    // Fires when the last visible index is within four of the total. For example,
                    // 22 items and last index 18 gives 18 >= 18. Because pairs are deduplicated,
                    // it fires again only after the last index or total changes.
                    currentOnLoadMore.value.invoke()
                }
            }
    }

    // The header is used in the empty grid only with headerWhenEmpty. The non-empty branch uses
    // header directly.
    val headerOrNull = if (headerWhenEmpty) header else null
    // Order matters. Loading is checked first, so an empty list during the first load shows the
    // loading view, not the empty state.
    when {
        // 首次加载且无数据：整屏加载占位
        isLoading && goods.isEmpty() -> ShopLoading(modifier)
        // 空态但需要渲染头部：空态作为整行项放在头部下方
        goods.isEmpty() && headerOrNull != null -> LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(SHOP_GRID_COLUMNS),
            modifier = modifier.fillMaxSize(),
            state = gridState,
            contentPadding = contentPadding,
            verticalItemSpacing = ShopGoodsGridVerticalSpacing,
            horizontalArrangement = Arrangement.spacedBy(ShopGoodsGridVerticalSpacing)
        ) {
            headerOrNull(this)
            // Full-line span, so the empty state stretches across both columns under the header.
            item(key = "shop_empty", span = StaggeredGridItemSpan.FullLine) {
                ShopEmptyState(
                    text = emptyText,
                    icon = Iconsax.Outline.shop,
                    actionText = emptyActionText,
                    onAction = onEmptyAction,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 64.dp)
                )
            }
        }
        // 其它空态：整屏空态
        goods.isEmpty() -> ShopEmptyState(
            text = emptyText,
            icon = Iconsax.Outline.shop,
            actionText = emptyActionText,
            onAction = onEmptyAction,
            modifier = modifier
        )
        else -> ShopPullRefresh(onRefresh, isRefreshing, modifier) {
            // The caller's modifier goes to the refresh wrapper, so the grid itself just fills it.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(SHOP_GRID_COLUMNS),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = contentPadding,
                verticalItemSpacing = ShopGoodsGridVerticalSpacing,
                horizontalArrangement = Arrangement.spacedBy(ShopGoodsGridVerticalSpacing)
            ) {
                header?.invoke(this)
                // shopVideoPlayIds parses this key format and the restore step matches it, so
                // changing the prefix or id form affects both.
                items(goods, key = { SHOP_GOODS_KEY_PREFIX + it.id }) { good ->
                    ShopGoodsCardView(
                        item = good,
                        onClick = onGoodsClick,
                        autoPlayVideo = good.id in playingVideoIds.value
                    )
                }
                // Full-line footer after all goods, whose index also counts toward the paging
                // threshold.
                item(key = "shop_load_more", span = StaggeredGridItemSpan.FullLine) {
                    LoadMoreFooter(
                        isLoadingMore = isLoadingMore,
                        hasMore = hasMore,
                        isEmpty = goods.isEmpty()
                    )
                }
            }
        }
    }
}

/**
 * With no callback, a plain Box with the same modifier keeps the layout identical. Otherwise the
 * Material 3 pull-to-refresh container wraps the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShopPullRefresh(
    onRefresh: (() -> Unit)?,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    if (onRefresh == null) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) { content() }
    } else {
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefresh,
            modifier = modifier
        ) { content() }
    }
}
