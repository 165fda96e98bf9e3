/*
 * Shows the detail page of one group-buy deal. It keys a screen model to `dealId` and collects its
 * detail, loading, error, favorite, review, recommendation and store-deal flows, along with the
 * shared channel config. It then renders a spinner, a retry view or the full detail. The detail
 * view is a scrolling list with a fixed buy bar below it and a floating action bar on top. Item
 * indices are counted alongside the list so the info card can jump to sections. Sharing fetches a
 * payload asynchronously, and buying is gated by guest login and then teen mode.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.guest.GuestAction
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyDealRow
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.platform.GroupBuyDial
import com.telravo.app.features.groupbuy.share.GroupBuySharePayload
import com.telravo.app.features.groupbuy.share.fetchGroupBuySharePayload
import com.telravo.app.features.groupbuy.share.GroupBuyShareSheet
import com.telravo.app.features.groupbuy.share.GroupBuyShareTargetScreen
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Shop
import kotlinx.coroutines.launch

/**
 * 团购套餐详情。
 *
 * 主图置于页面内容流中随列表滚动，顶部悬浮栏承载返回、举报、客服、收藏与分享操作。
 */
class GroupBuyDealDetailScreen(
    internal val dealId: String,
    private val source: String = "unknown",
    private val videoId: String = "",
    private val onBuy: (() -> Unit)? = null
) : Screen {
    /**
     * Recomposes whenever any collected flow, the scroll-derived flag or the local share and
     * teen-dialog state changes; the local state lives in `remember`, so it survives recomposition
     * but not leaving the screen.
     */
    @Composable
    override fun Content() {
        // `currentOrThrow` throws if the screen is composed without a Voyager navigator, so this
        // screen must always be pushed through one.
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes `dealId`, so pushing another deal from the store or recommendation
        // lists gets its own model instead of reusing this one.
        val screenModel = rememberScreenModel(tag = "groupbuy_deal:$dealId") {
            GroupBuyDealDetailScreenModel(dealId)
        }
        val detail by screenModel.detail.collectAsState()
        val loading by screenModel.isLoading.collectAsState()
        // A blank string means no error; the `when` below only treats a non-blank message as a
        // failure.
        val error by screenModel.errorMessage.collectAsState()
        val favorited by screenModel.favorited.collectAsState()
        val favoriteWorking by screenModel.favoriteWorking.collectAsState()
        val recommends by screenModel.recommends.collectAsState()
        val previewReviews by screenModel.previewReviews.collectAsState()
        val storeDeals by screenModel.storeDeals.collectAsState()
        val storeTotal by screenModel.storeDealTotal.collectAsState()
        // Read through `.value` rather than delegation, but it still recomposes when the config
        // store emits.
        val channelConfig = GroupBuyConfigStore.config.collectAsState().value

        // Keyed on `Unit`, so the config load is requested once per entry into composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { GroupBuyConfigStore.ensureLoaded() }

        val scope = rememberCoroutineScope()
        // A non-null payload is what makes the share sheet visible at the bottom of `Content`, so
        // clearing it is how the sheet closes.
        var sharePayload by remember { mutableStateOf<GroupBuySharePayload?>(null) }
        var showTeenBlock by remember { mutableStateOf(false) }

        // 分享：防重复点击，异步生成分享载荷后展示分享面板
        var showShareSheetLocal by remember { mutableStateOf(false) }
        // The flag only blocks repeat taps while the fetch runs. For example, a second tap before
        // the first fetch returns does nothing. The `finally` clears it whether the fetch returns,
        // throws or is cancelled, so later taps work again.
        val openShareSheetQuickly = {
            if (!showShareSheetLocal) {
                showShareSheetLocal = true
                scope.launch {
                    try {
                        sharePayload = fetchGroupBuySharePayload(GroupBuySharePayload.BUSINESS_TYPE_DEAL, dealId)
                    } finally {
                        showShareSheetLocal = false
                    }
                }
            }
        }

        // 详情滚动状态，处理顶部悬浮操作栏显隐
        val listState = rememberLazyListState()
        // `derivedStateOf` makes readers recompose only when the boolean flips, not on every
        // scrolled pixel. For example, first item index 0 with offset 151 gives true, and any
        // index of 1 or more gives true.
        val isScrolled by remember {
            derivedStateOf {
                listState.firstVisibleItemIndex > 0 ||
                        listState.firstVisibleItemScrollOffset > 150
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters. A spinner shows only while loading with no detail, and the
            // retry view only on error with no detail. Once detail exists, later reloads or errors
            // no longer replace the content.
            when {
                loading && detail == null -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // The fallback states keep a plain top bar so the user can still go back.
                        GroupBuyTopBar(title = "套餐详情", onBack = { navigator.pop() })
                        GroupBuyLoading(modifier = Modifier.weight(1f))
                    }
                }
                error.isNotBlank() && detail == null -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        GroupBuyTopBar(title = "套餐详情", onBack = { navigator.pop() })
                        // The retry action re-runs `screenModel.load`, which drives the same flows
                        // collected above.
                        GroupBuyEmptyView(
                            message = error,
                            modifier = Modifier.weight(1f),
                            icon = Iconsax.Outline.Shop,
                            actionText = "重新加载",
                            onAction = screenModel::load
                        )
                    }
                }
                detail != null -> {
                    // `detail` is a delegated property, so Kotlin cannot smart-cast it; the `!!`
                    // relies on the branch condition just checked.
                    val data = detail!!

                    // 计算各模块在 LazyColumn 中的索引位置
                    var currentIndex = 0
                    // This counter must follow the exact order of the `item` calls below, or the
                    // jump callbacks land on the wrong section. With two SKUs and one store:
                    // gallery 0, price 1, info 2, SKUs 3, contents 4, stores 5, notice 6. With one
                    // SKU and no stores, the notice is at 4.
                    currentIndex++ // 主图
                    currentIndex++ // 价格模块占用一个索引
                    currentIndex++ // 基础信息卡片占用一个索引

                    val skuIndex = if (data.skus.size > 1) currentIndex++ else -1
                    currentIndex++ // 固定展示“团购详情”

                    val storeIndex = if (data.stores.isNotEmpty()) currentIndex++ else -1

                    // The notice item is always emitted, so this index is never negative and the
                    // `>= 0` checks on the notice jumps always pass.
                    val noticeIndex = currentIndex // 购买须知

                    // 取门店规则：距离可算时按最小距离；全缺失回退列表第一家
                    val locateStore = data.stores.minByOrNull {
                        // A distance of zero or less counts as unknown and sorts last. For
                        // example, distances [0, 800, 300] pick the 300 m store. `minByOrNull`
                        // keeps the earliest of equal values, so with no known distance the first
                        // store wins. With no stores the result is null.
                        if (it.distanceM > 0) it.distanceM else Int.MAX_VALUE
                    } ?: data.stores.firstOrNull()

                    Column(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // `weight(1f)` gives the list all height left over after the `BuyBar`
                        // below it in the same `Column`.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            state = listState,
                            contentPadding = PaddingValues(bottom = 12.dp)
                        ) {
                            // 主图
                            item {
                                // A 1.5 aspect ratio sets the height from the width: a 360 dp wide
                                // screen gets a 240 dp tall gallery.
                                DealGallery(
                                    urls = data.gallery,
                                    videoUrl = data.videoUrl,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(1.5f)
                                )
                            }

                            // 价格横幅
                            item { PriceBanner(data.deal) }

                            // 基础信息卡片
                            item {
                                // The notice and refund jumps both scroll to the notice section.
                                // The store jump does nothing when no store section exists.
                                DealInfoCard(
                                    data = data,
                                    favorited = favorited,
                                    locateStore = locateStore,
                                    onJumpNotice = {
                                        if (noticeIndex >= 0) {
                                            scope.launch { listState.animateScrollToItem(noticeIndex) }
                                        }
                                    },
                                    onJumpRefund = {
                                        if (noticeIndex >= 0) {
                                            scope.launch { listState.animateScrollToItem(noticeIndex) }
                                        }
                                    },
                                    onJumpStore = {
                                        if (storeIndex >= 0) {
                                            scope.launch { listState.animateScrollToItem(storeIndex) }
                                        }
                                    }
                                )
                            }

                            // The SKU section appears only with two or more SKUs; a single SKU
                            // adds no item and no index.
                            if (skuIndex >= 0) {
                                item {
                                    DetailSection(title = "选择规格") {
                                        data.skus.forEachIndexed { i, sku ->
                                            SkuRow(sku = sku, isDefault = sku == data.defaultSku)
                                            // Dividers go only between rows, never after the last
                                            // one.
                                            if (i != data.skus.lastIndex) DividerLine()
                                        }
                                    }
                                }
                            }

                            item {
                                DetailSection(title = "团购详情") {
                                    // Empty contents still render the section with a hint, which
                                    // keeps the fixed index counted above valid.
                                    if (data.contents.isEmpty()) {
                                        Text(
                                            "商家暂未填写套餐明细",
                                            color = GroupBuyColors.hintText,
                                            fontSize = 13.sp
                                        )
                                    } else {
                                        data.contents.forEachIndexed { ci, group ->
                                            if (group.groupName.isNotBlank()) {
                                                Text(
                                                    text = group.groupName,
                                                    color = GroupBuyColors.titleText,
                                                    fontSize = 14.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                                Spacer(Modifier.height(8.dp))
                                            }
                                            group.items.forEach { item -> ContentDishRow(item) }
                                            // The 10 dp gap separates groups and is left off after
                                            // the last group.
                                            if (ci != data.contents.lastIndex) Spacer(Modifier.height(10.dp))
                                        }
                                    }
                                }
                            }

                            if (storeIndex >= 0) {
                                item {
                                    DealStoreSection(
                                        stores = data.stores,
                                        defaultStore = locateStore,
                                        storeDeals = storeDeals,
                                        storeDealTotal = if (storeTotal <= 0) storeDeals.size else storeTotal,
                                        onNavigateStoreDetail = { store ->
                                            if (store.id.isNotBlank()) {
                                                // Stores with a blank id do not open a detail page.
                                                navigator.push(GroupBuyStoreDetailScreen(store.id))
                                            }
                                        },
                                        onDialStore = { store ->
                                            GroupBuyDial(store.phone)
                                        },
                                        onDealClick = { deal ->
                                            if (deal.dealId.isNotBlank() && deal.dealId != dealId) {
                                                navigator.push(
                                                    GroupBuyDealDetailScreen(
                                                        dealId = deal.dealId,
                                                        source = "store"
                                                    )
                                                )
                                            }
                                        }
                                    )
                                }
                            }

                            item {
                                DetailSection(title = "购买须知") {
                                    NoticeBlock(data.deal)
                                }
                            }

                            item {
                                // 头部仅展示真实总评数（reviewSummary.count），无评价时留空
                                val totalCount = data.reviewSummary.count
                                // A count of 12 gives a suffix of "(12)", and a count of 0 leaves
                                // it empty.
                                val titleSuffix = if (totalCount > 0) "($totalCount)" else ""
                                DetailSection(
                                    title = "用户评价",
                                    titleSuffix = titleSuffix,
                                    extraAction = "查看全部",
                                    onExtraClick = {
                                        navigator.push(
                                            GroupBuyReviewListScreen(
                                                dealId = dealId,
                                                dealTitle = data.deal.title,
                                                filterTags = data.reviewSummary.tags
                                            )
                                        )
                                    }
                                ) {
                                    // The header link and the block's own view-all both push the
                                    // same review list with the summary's filter tags.
                                    ReviewPreviewBlock(
                                        data = data,
                                        previews = previewReviews,
                                        onViewAll = {
                                            navigator.push(
                                                GroupBuyReviewListScreen(
                                                    dealId = dealId,
                                                    dealTitle = data.deal.title,
                                                    filterTags = data.reviewSummary.tags
                                                )
                                            )
                                        }
                                    )
                                }
                            }

                            // The recommendations item is last and is not counted in the indices,
                            // so leaving it out shifts nothing.
                            if (recommends.isNotEmpty()) {
                                item {
                                    DetailSection(title = "小伙伴们还喜欢") {
                                        recommends.forEach { deal ->
                                            GroupBuyDealRow(
                                                item = deal,
                                                onClick = {
                                                    if (deal.dealId.isNotBlank()) {
                                                        navigator.push(
                                                            GroupBuyDealDetailScreen(
                                                                dealId = deal.dealId,
                                                                source = "recommend"
                                                            )
                                                        )
                                                    }
                                                },
                                                modifier = Modifier.fillMaxWidth()
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // The bar sits outside the `LazyColumn`, so it stays fixed at the bottom
                        // while the list scrolls.
                        BuyBar(
                            data = data,
                            onBuy = {
                                if (!GuestGate.requireLogin(GuestAction.Order)) return@BuyBar
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenBlock = true
                                    return@BuyBar
                                }
                                if (onBuy != null) {
                                    // A caller-supplied `onBuy` replaces the default navigation
                                    // entirely.
                                    onBuy.invoke()
                                } else {
                                    // 默认进入下单确认页，仅透传套餐、规格、门店与来源上下文
                                    val sku = data.defaultSku
                                    // The store id comes from the first listed store, not from
                                    // `locateStore`. An empty string is passed when there is no
                                    // default SKU or no store.
                                    val store = data.stores.firstOrNull()
                                    navigator.push(
                                        GroupBuyOrderConfirmScreen(
                                            dealId = dealId,
                                            skuId = sku?.id ?: "",
                                            storeId = store?.id ?: "",
                                            source = source,
                                            videoId = videoId
                                        )
                                    )
                                }
                            }
                        )
                    }

                    // This is drawn after the `Column` in the same `Box`, so it floats over the
                    // gallery. `scrolled` lets it switch its look once the list moves past the
                    // threshold.
                    DealOverlayBar(
                        channelConfig = channelConfig,
                        isFavorited = favorited,
                        scrolled = isScrolled,
                        onBack = { navigator.pop() },
                        onInform = {
                            // 举报口径沿用 GroupBuyDeal，套餐 id 为空时以路由 dealId 兜底
                            val type = ReportTarget.GroupBuyDeal(
                                targetId = data.deal.id.ifBlank { dealId },
                                title = data.deal.title
                            )
                            val route = InformScreen(type)
                            navigator.push(route)
                        },
                        onService = {
                            // 团购套餐来源恒为 deal：sourceId 为空时回落到路由 dealId
                            val serviceId = data.deal.id.ifBlank { dealId }
                            openGroupBuyMerchantService(
                                navigator = navigator,
                                scope = scope,
                                merchantId = data.deal.merchantId,
                                storeId = data.stores.firstOrNull()?.id ?: data.deal.storeId,
                                refType = "deal",
                                refId = serviceId
                            )
                        },
                        onFavorite = {
                            if (!GuestGate.requireLogin(GuestAction.Favorite)) return@DealOverlayBar
                            if (!favoriteWorking) {
                                screenModel.toggleFavorite()
                            }
                        },
                        onShareClick = {
                            openShareSheetQuickly()
                        }
                    )
                }
                else -> {
                    // Reached when nothing is loading, no error is set and there is no detail yet,
                    // so a spinner is shown instead of a blank page.
                    Column(modifier = Modifier.fillMaxSize()) {
                        GroupBuyTopBar(title = "套餐详情", onBack = { navigator.pop() })
                        GroupBuyLoading(modifier = Modifier.weight(1f))
                    }
                }
            }
        }

        // Placed outside the `Box`, so the sheet can show over any branch. `onGenerate` clears the
        // payload before pushing, so the sheet is closed when the user returns.
        GroupBuyShareSheet(
            show = sharePayload != null,
            payload = sharePayload,
            onDismiss = { sharePayload = null },
            onGenerate = { payload ->
                sharePayload = null
                navigator.push(GroupBuyShareTargetScreen(payload))
            },
            onUnsupported = { AppToast.show("正在开发中") }
        )

        // Shown only after a purchase was blocked by teen mode; dismissing it resets the flag.
        if (showTeenBlock) {
            TeenModeBlockDialog(
                onDismiss = { showTeenBlock = false },
                action = "购买团购套餐"
            )
        }
    }
}
