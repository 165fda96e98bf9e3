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
import io.github.rabehx.iconsax.outline.MessageText
import kotlinx.coroutines.flow.distinctUntilChanged

/** 套餐全部评价页：按标签过滤、点赞、举报和图片预览都在这里完成。 */
class GroupBuyReviewListScreen(
    private val dealId: String,
    private val dealTitle: String = "",
    filterTags: List<GroupBuyReviewTag> = emptyList(),
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The key includes dealId, so each deal keeps its own model.
        val model = rememberScreenModel("groupbuy_reviews:$dealId") { GroupBuyReviewListScreenModel(dealId) }
        val reviews by model.reviews.collectAsState()
        val tag by model.tag.collectAsState()
        val notice by model.notice.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isRefreshing by model.isRefreshing.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()

        // A blank string means no preview or report sheet is open.
        var previewImage by remember { mutableStateOf("") }
        var reportTarget by remember { mutableStateOf("") }

        // Keyed on the text, so a blank value does nothing and each new notice shows once before
        // the model is told it was consumed.
        LaunchedEffect(notice) {
            if (notice.isNotBlank()) {
                AppToast.show(notice)
                model.consumeNotice()
            }
        }

        val listState = rememberLazyListState()
        val currentHasMore by rememberUpdatedState(hasMore)
        val currentLoadingMore by rememberUpdatedState(isLoadingMore)
        // These three wrappers let the long-lived scroll effect below read the latest flags and
        // callback without restarting its collection on every recomposition.
        val currentLoadMore by rememberUpdatedState(model::loadMore)
        // Load the next page once the last visible item is within 3 of the end.
        LaunchedEffect(listState) {
            snapshotFlow {
                val info = listState.layoutInfo
                // -1 stands for no visible items, which never meets the threshold.
                val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
                // Emitting only the pair, deduplicated, means scrolling within the same visible
                // range does not re-run the check.
                Pair(last, info.totalItemsCount)
            }.distinctUntilChanged().collect { (last, total) ->
                if (total <= 0) return@collect
                // With 20 items, index 17 or later triggers a load (17 >= 20 - 3); the flags stop
                // a second request while one is running or when no pages remain.
                if (last >= total - 3 && currentHasMore && !currentLoadingMore) {
                    currentLoadMore()
                }
            }
        }

        Box(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                GroupBuyTopBar(
                    title = if (dealTitle.isBlank()) "全部评价" else "「$dealTitle」评价",
                    onBack = { navigator.pop() },
                )

                ReviewFilterBar(
                    tag = tag,
                    onSelect = model::selectTag,
                )

                // Branch order matters: the spinner shows only while the list is empty, so a
                // reload keeps existing reviews on screen, and the empty view waits for a finished
                // load.
                when {
                    isLoading && reviews.isEmpty() -> GroupBuyLoading(modifier = Modifier.weight(1f))
                    loaded && reviews.isEmpty() -> GroupBuyEmptyView(
                        title = if (tag.isBlank()) "还没有人评价这个套餐" else "该标签下暂无评价",
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.MessageText,
                        actionText = "刷新",
                        onAction = model::loadFirstPage,
                    )
                    else -> ReviewList(
                        reviews = reviews,
                        listState = listState,
                        refreshing = isRefreshing,
                        isLoadingMore = isLoadingMore,
                        hasMore = hasMore,
                        onRefresh = model::refresh,
                        onPreviewImage = { previewImage = it },
                        onToggleLike = model::toggleLike,
                        onReport = { reportTarget = it },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            if (previewImage.isNotBlank()) {
                GroupBuyReviewImagePreview(
                    url = previewImage,
                    onDismiss = { previewImage = "" },
                )
            }

            if (reportTarget.isNotBlank()) {
                // The target is copied before being cleared, so the sheet closes and the report
                // still goes to the chosen review.
                GroupBuyReviewReportSheet(
                    onDismiss = { reportTarget = "" },
                    onSubmit = { reason ->
                        val target = reportTarget
                        reportTarget = ""
                        model.reportReview(target, reason)
                    },
                )
            }
        }
    }
}
