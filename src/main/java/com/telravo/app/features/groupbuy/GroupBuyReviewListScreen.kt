/*
 * Renders one deal's reviews as a paged, filterable list backed by GroupBuyReviewListScreenModel,
 * whose state flows are collected in Content and drive every branch of the UI. ReviewFilterBar
 * folds both the rating tabs and the "有图" chip into a single tag string that goes back through
 * selectTag. The body shows a spinner, an empty view or ReviewList, where pull-to-refresh calls
 * refresh and scrolling near the end calls loadMore. Image taps and report taps are held as local
 * strings that open a full-screen preview or a reason sheet, and the chosen reason goes back to
 * the model with the review id.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.GroupBuyReviewTag
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Star1
import io.github.rabehx.iconsax.outline.MessageText
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyReview
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import io.github.rabehx.iconsax.filled.Star1
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.Flag
import io.github.rabehx.iconsax.outline.Heart
import io.github.rabehx.iconsax.outline.User

/** 套餐全部评价页：按标签过滤、点赞、举报和图片预览都在这里完成。 */
class GroupBuyReviewListScreen(
    private val dealId: String,
    private val dealTitle: String = "",
    filterTags: List<GroupBuyReviewTag> = emptyList(),
) : Screen {
    /**
     * Each value below is read through collectAsState, so any change to the model's flows
     * recomposes this screen. The model is keyed by deal id, so reopening the same deal reuses the
     * same model and its loaded pages.
     */
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val model = rememberScreenModel("groupbuy_reviews:$dealId") { GroupBuyReviewListScreenModel(dealId) }
        val reviews by model.reviews.collectAsState()
        val tag by model.tag.collectAsState()
        val notice by model.notice.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isRefreshing by model.isRefreshing.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()

        // An empty string means no preview is open. Any non-blank value is the URL shown full
        // screen.
        var previewImage by remember { mutableStateOf("") }
        // Holds the id of the review being reported. An empty string keeps the report sheet
        // closed, so a review whose id is blank can never open it.
        var reportTarget by remember { mutableStateOf("") }

        // The effect restarts whenever the notice text changes. A blank notice is skipped, and any
        // other notice is shown once as a toast before the model is told to consume it.
        LaunchedEffect(notice) {
            if (notice.isNotBlank()) {
                AppToast.show(notice)
                model.consumeNotice()
            }
        }

        // The list state is remembered here rather than inside ReviewList. That way the scroll
        // position survives when the body switches between the spinner, empty and list branches.
        val listState = rememberLazyListState()
        // These wrappers let the single long-lived scroll collector below read the latest flags
        // and callback without restarting each time they change.
        val currentHasMore by rememberUpdatedState(hasMore)
        val currentLoadingMore by rememberUpdatedState(isLoadingMore)
        val currentLoadMore by rememberUpdatedState(model::loadMore)
        // Load the next page once the last visible item is within 3 of the end.
        LaunchedEffect(listState) {
            // The snapshot reads layout info, so it emits a new (last visible index, item count)
            // pair on every scroll or data change, and distinctUntilChanged drops repeats. The
            // count includes the footer item, so 20 reviews give a total of 21. A last visible
            // index of 18 or more then triggers loadMore, but only while more pages exist and no
            // load is already running.
            snapshotFlow {
                val info = listState.layoutInfo
                val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
                Pair(last, info.totalItemsCount)
            }.distinctUntilChanged().collect { (last, total) ->
                if (total <= 0) return@collect
                // The loading-more guard stops repeated layout passes from stacking up page
                // requests while one is still in flight.
                if (last >= total - 3 && currentHasMore && !currentLoadingMore) {
                    currentLoadMore()
                }
            }
        }

        // The Box stacks the page column first and then the preview and report overlays. Anything
        // drawn later in it lies on top of the list.
        Box(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // When the deal title is blank the bar falls back to a generic "全部评价" title;
                // otherwise the title is quoted inside 「」.
                GroupBuyTopBar(
                    title = if (dealTitle.isBlank()) "全部评价" else "「$dealTitle」评价",
                    onBack = { navigator.pop() },
                )

                // The filter bar shows whatever tag the model currently holds, and selecting a tab
                // only calls selectTag, so the model alone decides what is filtered.
                ReviewFilterBar(
                    tag = tag,
                    onSelect = model::selectTag,
                )

                // The branches are checked in order. The spinner shows only while a load is
                // running with nothing to show, and the empty view only after a finished load
                // returns nothing. Every other state falls to the list, including a refresh over
                // existing items. Each branch takes weight(1f), so it fills the height left under
                // the two bars.
                when {
                    isLoading && reviews.isEmpty() -> GroupBuyLoading(modifier = Modifier.weight(1f))
                    // The empty message depends on the filter: a blank tag means the deal has no
                    // reviews at all, and any other tag means only that filter matched nothing.
                    loaded && reviews.isEmpty() -> GroupBuyEmptyView(
                        message = if (tag.isBlank()) "还没有人评价这个套餐" else "该标签下暂无评价",
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.MessageText,
                        actionText = "刷新",
                        onAction = model::loadFirstPage,
                    )
                    else -> ReviewList(
                        reviews = reviews,
                        listState = listState,
                        isRefreshing = isRefreshing,
                        isLoadingMore = isLoadingMore,
                        hasMore = hasMore,
                        onRefresh = model::refresh,
                        onImageClick = { previewImage = it },
                        onLike = model::toggleLike,
                        onReport = { reportTarget = it },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // The preview is composed only while a URL is set. Its dismiss callback resets the URL
            // to empty, which removes the preview again.
            if (previewImage.isNotBlank()) {
                GroupBuyReviewImagePreview(
                    url = previewImage,
                    onDismiss = { previewImage = "" },
                )
            }

            // The sheet stays open only while a review id is held. In onConfirm the id is copied
            // to a local before the state is cleared, because reading reportTarget after clearing
            // it would yield the empty string.
            if (reportTarget.isNotBlank()) {
                GroupBuyReviewReportSheet(
                    onDismiss = { reportTarget = "" },
                    onConfirm = { reason ->
                        val target = reportTarget
                        reportTarget = ""
                        model.reportReview(target, reason)
                    },
                )
            }
        }
    }
}

/**
 * Labels for the rating tabs. The first one maps to an empty filter, and the other three are sent
 * to the model as-is.
 */
private val reviewRatingTabs = listOf("全部", "好评", "中评", "差评")

/**
 * Rating tabs and the "有图" chip share the single tag value, so only one filter is active at a
 * time. When the tag is "有图", it is not among the tabs, so the tab row falls back to highlighting
 * "全部".
 */
@Composable
fun ReviewFilterBar(
    tag: String,
    onSelect: (String) -> Unit
) {
    val selectedTab = if (tag in reviewRatingTabs) tag else "全部"
    val hasImages = tag == "有图"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 4.dp)
        ) {
            // A tab tap sends the label itself, except "全部", which sends an empty string to clear
            // the filter. Picking any rating tab therefore also clears "有图".
            reviewRatingTabs.forEach { label ->
                val isSelected = label == selectedTab
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .groupBuyClickable { onSelect(if (label == "全部") "" else label) }
                        .padding(top = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = label,
                        color = if (isSelected) GroupBuyColors.titleText else GroupBuyColors.subText,
                        fontSize = 15.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // The underline is always laid out and is only made transparent when the tab
                    // is unselected. This keeps every tab the same height, so the row does not
                    // jump when the selection changes.
                    Box(
                        modifier = Modifier
                            .width(18.dp)
                            .height(3.dp)
                            .background(
                                if (isSelected) GroupBuyColors.titleText else Color.Transparent,
                                RoundedCornerShape(2.dp)
                            )
                    )
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(GroupBuyColors.divider)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // "综合" reacts only while "有图" is active, and then clears the filter. Tapping it while
            // a rating tab is selected does nothing.
            ReviewSortChip(
                label = "综合",
                selected = !hasImages,
                onClick = { if (hasImages) onSelect("") }
            )
            // "有图" sends its own label only when it is not already active, so a repeated tap does
            // not send a second selection to the model.
            ReviewSortChip(
                label = "有图",
                selected = hasImages,
                onClick = { if (!hasImages) onSelect("有图") }
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(GroupBuyColors.divider)
        )
    }
}

@Composable
private fun ReviewSortChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // A height of 28 dp with a 14 dp corner radius gives a pill shape. Because the click modifier
    // comes before the padding, the tap area covers the whole chip.
    Box(
        modifier = Modifier
            .height(28.dp)
            .background(
                if (selected) GroupBuyColors.tagBg else Color.Transparent,
                RoundedCornerShape(14.dp)
            )
            .groupBuyClickable(onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) GroupBuyColors.titleText else GroupBuyColors.subText,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1
        )
    }
}

@Composable
fun GroupBuyReviewImagePreview(
    url: String,
    onDismiss: () -> Unit
) {
    // The full-screen black layer dismisses the preview on a tap anywhere. The close button in the
    // corner calls the same dismiss callback.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .groupBuyClickable { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        // ContentScale.Fit keeps the whole image visible inside the 12 dp inset, with no cropping.
        AsyncImage(
            model = url,
            contentDescription = "评价图片预览",
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            contentScale = ContentScale.Fit
        )
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 40.dp, end = 16.dp)
                .size(36.dp)
                .groupBuyClickable { onDismiss() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Iconsax.Outline.CloseCircle,
                contentDescription = "关闭",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * The sheet only collects a reason. The review id is supplied by the caller through onConfirm.
 */
@Composable
fun GroupBuyReviewReportSheet(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    val reasons = listOf("内容不实", "广告营销", "辱骂攻击", "色情低俗", "其他")
    AppBottomSheet(
        title = "举报评价",
        onDismiss = onDismiss
    ) { close ->
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "请选择举报原因",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(10.dp))
            reasons.forEach { r ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .groupBuyClickable {
                            // The chosen reason is passed on first, and then the sheet's own close
                            // callback runs.
                            onConfirm(r)
                            close()
                        }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = r, color = GroupBuyColors.titleText, fontSize = 14.sp)
                }
                // Every reason row, including the last, is followed by a divider.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(GroupBuyColors.divider)
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
        }
    }
}

@Composable
fun ReviewList(
    reviews: List<GroupBuyReview>,
    listState: LazyListState,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    onRefresh: () -> Unit,
    onImageClick: (String) -> Unit,
    onLike: (String) -> Unit,
    onReport: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize()
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            // Lazy list keys must be unique, so a blank id falls back to an index-based key.
            // Without it, two reviews with blank ids would collide.
            items(
                count = reviews.size,
                key = { idx ->
                    val id = reviews[idx].id
                    if (id.isNotBlank()) id else "review_$idx"
                }
            ) { idx ->
                val r = reviews[idx]
                // The like and report lambdas capture this review's id. A blank id still reaches
                // onLike unchanged, but it never opens the report sheet.
                ReviewItem(
                    review = r,
                    onImageClick = onImageClick,
                    onLike = { onLike(r.id) },
                    onReport = { onReport(r.id) }
                )
                Spacer(modifier = Modifier.height(8.dp))
            }
            // The footer is always the final item, even when there are no reviews. That is why the
            // load-more check in Content counts it in the total.
            item {
                GroupBuyLoadMoreFooter(isLoadingMore, hasMore, reviews.isEmpty())
            }
        }
    }
}

@Composable
private fun ReviewItem(
    review: GroupBuyReview,
    onImageClick: (String) -> Unit,
    onLike: () -> Unit,
    onReport: () -> Unit
) {
    // The date is computed once and used both beside the nickname and in the footer. It is shown
    // only when non-blank.
    val dateStr = review.datePart()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(GroupBuyColors.cardBg)
            .padding(12.dp)
    ) {
        // Header row: avatar + nickname + date
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(GroupBuyColors.tagBg),
                contentAlignment = Alignment.Center
            ) {
                // A blank avatar URL shows the user icon on the tinted circle instead of loading
                // an image.
                if (review.avatar.isNotBlank()) {
                    AsyncImage(
                        model = review.avatar,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Iconsax.Outline.User,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = GroupBuyColors.hintText
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            // A blank nickname falls back to "匿名用户". The weight keeps the date pinned to the
            // right, with long names cut off by an ellipsis.
            Text(
                text = review.nickname.ifBlank { "匿名用户" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (dateStr.isNotBlank()) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = dateStr, color = GroupBuyColors.hintText, fontSize = 11.sp)
            }
        }
        // Stars row + labels/spec summary
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.CenterVertically) {
                // Stars whose index is below the rating are filled. A rating of 3 fills indices 0
                // to 2 and leaves 3 and 4 outlined, a rating above 5 fills all five, and a rating
                // of 0 or less fills none.
                repeat(5) { i ->
                    Icon(
                        imageVector = if (i < review.rating)
                            Iconsax.Filled.Star1
                        else
                            Iconsax.Outline.Star1,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = if (i < review.rating) GroupBuyColors.star else GroupBuyColors.starEmpty
                    )
                }
            }
            // Only the first two tags are considered, and blank ones are skipped. A list such as
            // ["", "x", "y"] therefore shows only "x".
            review.tags.take(2).forEach { tag ->
                if (tag.isNotBlank()) {
                    Spacer(modifier = Modifier.width(6.dp))
                    GroupBuyTag(tag, Modifier, GroupBuyColors.accent, GroupBuyColors.accentSoft)
                }
            }
            // The spec text takes the rest of the row's width and is cut off with an ellipsis, so
            // it never pushes the row wider.
            if (review.specName.isNotBlank()) {
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "消费于 · ${review.specName}",
                    modifier = Modifier.weight(1f),
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Content
        if (review.content.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = review.content,
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Image grid
        if (review.images.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            // The grid receives the full image list, not just the first four, so it can work out
            // how many images are hidden.
            ReviewImageGrid(review.images, onImageClick)
        }
        // Merchant reply
        if (review.merchantReply.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "商家回复：${review.merchantReply}",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(GroupBuyColors.pageBg)
                    .padding(8.dp),
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
        // Footer
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (dateStr.isNotBlank()) {
                Text(text = "发布于 $dateStr", color = GroupBuyColors.hintText, fontSize = 11.sp, maxLines = 1)
            }
            // This weighted spacer pushes the like and report buttons to the right edge, whether
            // or not a date is shown.
            Spacer(modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .groupBuyClickable { onLike() }
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Iconsax.Outline.Heart,
                    contentDescription = if (review.isLiked) "已点赞" else "点赞",
                    modifier = Modifier.size(14.dp),
                    tint = if (review.isLiked) GroupBuyColors.accent else GroupBuyColors.hintText
                )
                Spacer(modifier = Modifier.width(4.dp))
                // When the like count is zero or less, the label "有用" is shown in place of a
                // number. The label and the icon both switch to the accent color once the review
                // is liked.
                Text(
                    text = if (review.likeCount > 0) "${review.likeCount}" else "有用",
                    color = if (review.isLiked) GroupBuyColors.accent else GroupBuyColors.hintText,
                    fontSize = 11.sp
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Row(
                modifier = Modifier
                    .groupBuyClickable { onReport() }
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Iconsax.Outline.Flag,
                    contentDescription = "举报",
                    modifier = Modifier.size(12.dp),
                    tint = GroupBuyColors.hintText
                )
                Spacer(modifier = Modifier.width(3.dp))
                Text(text = "举报", color = GroupBuyColors.hintText, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun ReviewImageGrid(
    images: List<String>,
    onImageClick: (String) -> Unit
) {
    // At most four images are drawn, two per row, giving a 2x2 grid. For example, 7 images give
    // the rows [0,1] and [2,3].
    val shown = images.take(4)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        shown.chunked(2).forEachIndexed { rowIdx, rowImages ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowImages.forEachIndexed { colIdx, img ->
                    val idx = rowIdx * 2 + colIdx
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(GroupBuyColors.tagBg)
                            .groupBuyClickable { onImageClick(img) },
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = img,
                            contentDescription = "评价图片",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // The fourth cell gets a dark overlay counting the hidden images, so 7
                        // images show "+3". Tapping the overlay still opens that fourth image.
                        if (idx == 3 && images.size > 4) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.Black.copy(alpha = 0.45f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "+${images.size - 4}",
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                }
                // A row with a single image, such as the second row of three, gets a weighted
                // spacer so the image stays half width instead of stretching across.
                if (rowImages.size == 1) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

// First 10 characters of the creation time (the date), or the whole value if shorter.
private fun GroupBuyReview.datePart(): String =
    if (createTime.length >= 10) createTime.substring(0, 10) else createTime
