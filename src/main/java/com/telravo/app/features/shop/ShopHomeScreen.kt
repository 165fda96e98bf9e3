/*
 * Builds the shop home page from the state in ShopHomeScreenModel. ShopHomeScreen offers three
 * entry points, and each one hands off to ShopHomeContent. ShopHomeContent gets a screen model
 * kept for its screen and collects its flows together with the notice unread counts and the cached
 * settings. It then draws a header with a search bar, a cart button and a category row, optional
 * quick-entry shortcuts, and the goods grid. Loading follows whether the page is visible. Effects
 * watch for changes in isActive, the top-screen flag and app foreground, mark a refresh as
 * pending, and call ensureLoaded only when all three are true. The first-page polling loop and the
 * search-hint rotation loop run only under the same condition. The gradient header is painted only
 * in embedded mode.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.ShopCategory
import com.telravo.app.core.notification.PushSceneTracker
import com.telravo.app.core.ui.guest.GuestAction
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.CategoryGradientPaint
import com.telravo.app.features.groupbuy.components.categoryGradientContentColor
import com.telravo.app.features.groupbuy.components.gradientSliceBackground
import com.telravo.app.features.groupbuy.components.toPaintOrNull
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.ShopCartButton
import com.telravo.app.features.shop.components.ShopGoodsGridView
import com.telravo.app.features.shop.components.ShopSearchBar
import com.telravo.app.features.shop.components.ShopUnreadBadge
import com.telravo.app.features.shopnotice.ShopNoticeManager
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.Location
import io.github.rabehx.iconsax.outline.MessageText
import io.github.rabehx.iconsax.outline.ReceiptItem
import io.github.rabehx.iconsax.outline.Refresh
import kotlinx.coroutines.delay

/**
 * Shop home screen. Can be shown as a standalone [Screen], as a tab ([TabContent])
 * or embedded in another layout ([EmbeddedContent]).
 */
class ShopHomeScreen(
    private val isActive: Boolean,
) : Screen {

    /**
     * Standalone entry: shows the quick entries and uses no top inset, so the header row gets
     * status-bar padding instead.
     */
    @Composable
    override fun Content() {
        ShopHomeContent(this, isActive, showQuickEntries = true, embeddedTopInset = 0.dp)
    }

    /** Tab entry point; reserves [bottomInset] below the content. */
    @Composable
    fun TabContent(isActive: Boolean, bottomInset: Dp = 0.dp) {
        // The bottom padding keeps content out of the bottomInset area, so the goods grid is not
        // laid out beneath whatever sits there.
        Box(
            modifier = Modifier.fillMaxSize().padding(bottom = bottomInset),
            contentAlignment = Alignment.TopStart
        ) {
            ShopHomeContent(this@ShopHomeScreen, isActive, showQuickEntries = true, embeddedTopInset = 0.dp)
        }
    }

    /**
     * Embedded entry point without the filter tabs.
     *
     * @param bottomInset space reserved below the content
     * @param topInset space reserved above the content
     */
    @Composable
    fun EmbeddedContent(
        isActive: Boolean,
        bottomInset: Dp = 0.dp,
        topInset: Dp = 0.dp
    ) {
        // Passing embedded = true turns on the settings-driven gradient header and drops
        // status-bar padding. Passing showQuickEntries = false hides the shortcut row. topInset
        // becomes the gradient origin, not padding.
        Box(
            modifier = Modifier.fillMaxSize().padding(bottom = bottomInset),
            contentAlignment = Alignment.TopStart
        ) {
            ShopHomeContent(
                screen = this@ShopHomeScreen,
                isActive = isActive,
                showQuickEntries = false,
                embedded = true,
                embeddedTopInset = topInset
            )
        }
    }
}

/**
 * Key for the fixed "推荐" item in the LazyRow. It cannot collide with category items, because those
 * keys have the form "shop_cat_<id>".
 */
private const val SHOP_CATEGORY_RECOMMEND_KEY = "shop_cat_recommend"
/**
 * Group names looked up in ShopNoticeManager.unreadGroups. The order and sub_order counts are
 * added together to form the orders badge.
 */
private const val SHOP_UNREAD_GROUP_AFTER_SALE = "after_sale"
private const val SHOP_UNREAD_GROUP_ORDER = "order"
private const val SHOP_UNREAD_GROUP_SUB_ORDER = "sub_order"
/**
 * Height of the search and cart row. It is also part of the height of the gradient box drawn
 * behind it.
 */
internal val SHOP_HEADER_ROW_HEIGHT = 42.dp
/**
 * Height of the band at the bottom of the header gradient that fades into the card background.
 */
internal val SHOP_HEADER_GRADIENT_FADE = 10.dp

/**
 * Used when the header is embedded and settings.shopHeaderGradient yields no paint. Its stops sit
 * at 0, 0.55 and 1, and the last one is white.
 */
internal val shopHeaderFallbackGradient = CategoryGradientPaint(
    angle = 180f,
    stops = listOf(
        0.00f to Color(0xFFFFF3EE),
        0.55f to Color(0xFFFFFAF8),
        1.00f to Color.White
    )
)

/**
 * Shared by the text and the underline of the selected category tab, so the two always match.
 */
private val ShopCategorySelectedBrush = Brush.horizontalGradient(
    listOf(Color(0xFFEF7A5A), Color(0xFFD9648F))
)

@Composable
internal fun ShopHomeContent(
    screen: Screen,
    isActive: Boolean,
    showQuickEntries: Boolean,
    showBack: Boolean = false,
    embedded: Boolean = false,
    embeddedTopInset: Dp = 0.dp
) {
    // The model is remembered for this screen, so its flows, paging state and request flags
    // survive recomposition.
    val screenModel = screen.rememberScreenModel { ShopHomeScreenModel() }
    val goods by screenModel.goods.collectAsState()
    val categories by screenModel.categories.collectAsState()
    val selectedCategoryId by screenModel.selectedCategoryId.collectAsState()
    val isLoading by screenModel.isLoading.collectAsState()
    val isLoadingMore by screenModel.isLoadingMore.collectAsState()
    val hasMore by screenModel.hasMore.collectAsState()
    val cartCount by screenModel.cartCount.collectAsState()
    val searchHint by screenModel.currentSearchHint.collectAsState()
    val noticeUnreadGroups by ShopNoticeManager.unreadGroups.collectAsState()
    val settings by AppConfigApi.cachedSettingsFlow.collectAsState()
    // Recomputed only when the settings gradient or the embedded flag changes. When not embedded
    // it is always null, which skips the gradient box and keeps the default title color.
    val headerPaint = remember(settings.shopHeaderGradient, embedded) {
        if (embedded) {
            settings.shopHeaderGradient.toPaintOrNull() ?: shopHeaderFallbackGradient
        } else {
            null
        }
    }
    // White is used only when the gradient's content color is white. Otherwise, and always when
    // not embedded, the header icons use ShopColors.titleText.
    val headerContentColor = if (headerPaint != null && categoryGradientContentColor(headerPaint) == Color.White) {
        Color.White
    } else {
        ShopColors.titleText
    }

    val navigator = LocalNavigator.currentOrThrow
    val isTopScreen = LocalIsTopScreen.current
    // A snapshot of foreground state that serves as a key for the effects below.
    val appForeground = PushSceneTracker.foreground.value

    // Last-seen values used to detect false-to-true transitions. refreshPending starts as
    // isActive, so a page that is active when first composed loads as soon as it is also on top
    // and in the foreground.
    var lastActive by remember { mutableStateOf(isActive) }
    var lastForeground by remember { mutableStateOf(appForeground) }
    var lastTopScreen by remember { mutableStateOf(isTopScreen) }
    var refreshPending by remember { mutableStateOf(isActive) }

    // 重新激活或回到前台时标记待刷新，等页面可见时再加载
    LaunchedEffect(isActive, appForeground) {
        // A transition counts only on a change from false to true. If isActive stays true while
        // appForeground changes, neither flag is set.
        val becameActive = isActive && !lastActive
        val becameForeground = appForeground && !lastForeground
        lastActive = isActive
        lastForeground = appForeground
        if (becameActive || becameForeground) {
            refreshPending = true
        }
    }
    // refreshPending is a key, so this effect runs again right after the effect above marks a
    // refresh pending.
    LaunchedEffect(isActive, isTopScreen, appForeground, refreshPending) {
        // lastTopScreen is updated before the pending branch returns, so a return to top that
        // happens during a pending refresh is not reported again later.
        val returnedToTop = isTopScreen && !lastTopScreen
        lastTopScreen = isTopScreen
        // A pending refresh takes priority and skips the cart-only refresh, because ensureLoaded
        // also refreshes the cart count. If the page is not fully visible, the flag stays set
        // until a key changes.
        if (refreshPending) {
            if (isActive && isTopScreen && appForeground) {
                refreshPending = false
                screenModel.ensureLoaded()
            }
            return@LaunchedEffect
        }
        // Returning to the top of the stack, for example after popping the cart screen, refreshes
        // only the cart count and not the goods.
        if (isActive && isTopScreen && appForeground && returnedToTop) {
            screenModel.refreshCartCount()
        }
    }
    // Any change to these keys cancels the loop. When the page becomes visible again the loop
    // restarts, and it waits a full 30-second interval before the first poll.
    LaunchedEffect(isActive, isTopScreen, appForeground) {
        if (!isActive || !isTopScreen || !appForeground) return@LaunchedEffect
        while (true) {
            delay(ShopHomeScreenModel.GOODS_POLL_INTERVAL_MS)
            screenModel.pollFirstPage()
        }
    }
    // searchHint is a key, so each hint change started by advanceSearchHint restarts the 4-second
    // timer and forms a rotation chain. With fewer than two hints the index does not change, so
    // the chain stops after one wait.
    LaunchedEffect(isActive, isTopScreen, appForeground, searchHint) {
        if (!isActive || !isTopScreen || !appForeground) return@LaunchedEffect
        delay(ShopHomeScreenModel.SEARCH_HINT_INTERVAL_MS)
        screenModel.advanceSearchHint()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ShopColors.pageBg)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(ShopColors.cardBg),
            contentAlignment = Alignment.TopStart
        ) {
            // The gradient box is placed behind the header column inside this Box, on top of the
            // cardBg background.
            if (headerPaint != null) {
                // The drawn box is 52dp high (42 + 10). virtualHeight also adds embeddedTopInset
                // and originY equals that inset. For example, a 24dp top inset gives a 76dp
                // virtual height with origin 24dp.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .height(SHOP_HEADER_ROW_HEIGHT + SHOP_HEADER_GRADIENT_FADE)
                        .shopHeaderGradientBackground(
                            paint = headerPaint,
                            virtualHeight = SHOP_HEADER_ROW_HEIGHT + embeddedTopInset + SHOP_HEADER_GRADIENT_FADE,
                            originY = embeddedTopInset
                        )
                )
            }

            Column(modifier = Modifier.fillMaxWidth()) {
                // Status-bar padding is applied only when not embedded. The start padding shrinks
                // to 6dp when the 36dp back button is shown.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (!embedded) Modifier.statusBarsPadding() else Modifier)
                        .height(SHOP_HEADER_ROW_HEIGHT)
                        .padding(start = if (showBack) 6.dp else 14.dp, end = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (showBack) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clickableNoRipple { navigator.pop() },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Iconsax.Outline.ArrowLeft2,
                                contentDescription = "返回",
                                modifier = Modifier.size(22.dp),
                                tint = headerContentColor
                            )
                        }
                    }
                    // The search action requires login. The hint currently shown becomes the
                    // keyword of the pushed goods list screen.
                    ShopSearchBar(
                        text = searchHint,
                        onClick = {
                            if (GuestGate.requireLogin(GuestAction.Search)) {
                                navigator.push(
                                    ShopGoodsListScreen(
                                        keyword = searchHint,
                                        searchMode = true
                                    )
                                )
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(6.dp))
                    // Opening the cart requires login through the Order guest action.
                    ShopCartButton(
                        count = cartCount,
                        onClick = {
                            if (GuestGate.requireLogin(GuestAction.Order)) {
                                navigator.push(ShopCartScreen())
                            }
                        },
                        tint = headerContentColor
                    )
                }

                // Selecting a category clears the goods and loads its first page through
                // screenModel.selectCategory.
                ShopCategoryRow(
                    categories = categories,
                    selectedCategoryId = selectedCategoryId,
                    onCategorySelected = { screenModel.selectCategory(it) }
                )
            }
        }

        if (showQuickEntries) {
            // A group missing from the map counts as 0. For example, order 2 and sub_order 1 give
            // an orders badge of 3.
            val orderUnread = noticeUnreadGroups[SHOP_UNREAD_GROUP_ORDER] ?: 0L
            val subOrderUnread = noticeUnreadGroups[SHOP_UNREAD_GROUP_SUB_ORDER] ?: 0L
            val afterSaleUnread = noticeUnreadGroups[SHOP_UNREAD_GROUP_AFTER_SALE] ?: 0L
            ShopQuickEntries(
                onOrders = {
                    if (GuestGate.requireLogin(GuestAction.Order)) {
                        navigator.push(ShopOrderListScreen())
                    }
                },
                onAfterSales = {
                    if (GuestGate.requireLogin(GuestAction.Order)) {
                        navigator.push(ShopAfterSaleListScreen())
                    }
                },
                onComments = {
                    if (GuestGate.requireLogin(GuestAction.Generic)) {
                        navigator.push(ShopMyCommentsScreen())
                    }
                },
                onAddresses = {
                    if (GuestGate.requireLogin(GuestAction.Generic)) {
                        navigator.push(ShopAddressListScreen())
                    }
                },
                orderBadge = orderUnread + subOrderUnread,
                afterSaleBadge = afterSaleUnread
            )
        }

        // Pull-to-refresh and the empty-state action both call a non-silent loadFirstPage.
        // isLoading therefore drives both the refreshing indicator and the loading state.
        ShopGoodsGridView(
            goods = goods,
            isLoading = isLoading,
            isLoadingMore = isLoadingMore,
            hasMore = hasMore,
            onLoadMore = { screenModel.loadMore() },
            onGoodsClick = { goodsCard ->
                navigator.push(ShopGoodsDetailScreen(goodsCard.id))
            },
            modifier = Modifier.weight(1f),
            emptyText = "暂无商品",
            emptyActionText = "重新加载",
            onEmptyAction = { screenModel.loadFirstPage() },
            onRefresh = { screenModel.loadFirstPage() },
            isRefreshing = isLoading
        )
    }
}

// 头部渐变底部再叠一层渐隐到卡片背景色
private fun Modifier.shopHeaderGradientBackground(
    paint: CategoryGradientPaint,
    virtualHeight: Dp,
    originY: Dp
): Modifier {
    // The fade is chained after the gradient slice, so it is drawn over the slice and blends the
    // bottom edge into cardBg.
    return this
        .gradientSliceBackground(paint, virtualHeight, originY)
        .drawWithCache {
            // The fade covers the last fadePx of the box. For the 52dp header box it runs from
            // 42dp to 52dp, going from transparent cardBg to opaque cardBg. drawWithCache keeps
            // the brush until the size changes.
            val fadePx = SHOP_HEADER_GRADIENT_FADE.toPx()
            val fadeBrush = Brush.verticalGradient(
                colors = listOf(ShopColors.cardBg.copy(alpha = 0f), ShopColors.cardBg),
                startY = size.height - fadePx,
                endY = size.height
            )
            onDrawBehind {
                drawRect(fadeBrush)
            }
        }
}

@Composable
private fun ShopCategoryRow(
    categories: List<ShopCategory>,
    selectedCategoryId: Long?,
    onCategorySelected: (Long?) -> Unit
) {
    // With no categories the whole row is omitted, including the "推荐" tab.
    if (categories.isEmpty()) return
    val listState = rememberLazyListState()
    // The "+1" accounts for the recommend item at position 0. indexOfFirst returns -1 for a null
    // id or an id not found, which maps to 0, the recommend tab. A category at list index 2 maps
    // to item 3.
    val selectedIndex = remember(selectedCategoryId, categories) {
        categories.indexOfFirst { it.id == selectedCategoryId } + 1
    }

    // When the selection changes, the row scrolls so that the selected tab is the first visible
    // item.
    LaunchedEffect(selectedIndex) {
        listState.animateScrollToItem(selectedIndex)
    }

    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // The recommend tab is selected exactly when no category id is set, and clicking it
        // selects null.
        item(key = SHOP_CATEGORY_RECOMMEND_KEY) {
            ShopCategoryTab(
                name = "推荐",
                selected = selectedCategoryId == null,
                onClick = { onCategorySelected(null) }
            )
        }
        items(categories, key = { "shop_cat_${it.id}" }) { category ->
            ShopCategoryTab(
                name = category.name,
                selected = selectedCategoryId == category.id,
                onClick = { onCategorySelected(category.id) }
            )
        }
    }
}

@Composable
internal fun ShopCategoryTab(
    name: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The underline box is always laid out and only switches between the brush and transparent.
    // This keeps the tab height the same in both states.
    Column(
        modifier = Modifier
            .clickableNoRipple(onClick)
            .padding(vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (selected) {
            Text(
                text = name,
                maxLines = 1,
                style = TextStyle(
                    brush = ShopCategorySelectedBrush,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        } else {
            Text(
                text = name,
                color = ShopColors.subText,
                fontSize = 14.sp,
                maxLines = 1
            )
        }
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .width(16.dp)
                .height(3.dp)
                .then(
                    if (selected) {
                        Modifier.background(ShopCategorySelectedBrush, RoundedCornerShape(2.dp))
                    } else {
                        Modifier.background(Color.Transparent, RoundedCornerShape(2.dp))
                    }
                )
        )
    }
}

@Composable
private fun ShopQuickEntries(
    onOrders: () -> Unit,
    onAfterSales: () -> Unit,
    onComments: () -> Unit,
    onAddresses: () -> Unit,
    orderBadge: Long = 0,
    afterSaleBadge: Long = 0
) {
    // Each entry's icon comes from the cached settings, and falls back to the built-in vector when
    // the URL is unusable.
    val settings by AppConfigApi.cachedSettingsFlow.collectAsState()
    val shopIcons = settings.shopIcons

    // Padding, then background, then padding gives a 14/10dp margin outside the rounded card and
    // 12dp of vertical space inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(12.dp))
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The four entries share the width equally. Only the orders and after-sales entries
        // receive a badge count.
        ShopQuickEntry(
            label = "我的订单",
            icon = Iconsax.Outline.ReceiptItem,
            iconUrl = shopIcons.quickOrders.validIconUrl(),
            modifier = Modifier.weight(1f),
            onClick = onOrders,
            badge = orderBadge
        )
        ShopQuickEntry(
            label = "退款/售后",
            icon = Iconsax.Outline.Refresh,
            iconUrl = shopIcons.quickAfterSales.validIconUrl(),
            modifier = Modifier.weight(1f),
            onClick = onAfterSales,
            badge = afterSaleBadge
        )
        ShopQuickEntry(
            label = "我的评价",
            icon = Iconsax.Outline.MessageText,
            iconUrl = shopIcons.quickComments.validIconUrl(),
            modifier = Modifier.weight(1f),
            onClick = onComments
        )
        ShopQuickEntry(
            label = "收货地址",
            icon = Iconsax.Outline.Location,
            iconUrl = shopIcons.quickAddresses.validIconUrl(),
            modifier = Modifier.weight(1f),
            onClick = onAddresses
        )
    }
}

@Composable
private fun ShopQuickEntry(
    label: String,
    icon: ImageVector,
    iconUrl: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    badge: Long = 0
) {
    // The failure flag is reset whenever iconUrl changes. After a load error the vector icon is
    // shown for that URL.
    var iconLoadFailed by remember(iconUrl) { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // A null indication removes the ripple, while the remembered interaction source keeps the
    // clickable stable across recompositions.
    Column(
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null
        ) { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            if (iconUrl != null && !iconLoadFailed) {
                AsyncImage(
                    model = iconUrl,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    onError = { iconLoadFailed = true }
                )
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    tint = ShopColors.accent
                )
            }
            // The badge sits at the icon's top-end corner, shifted 8dp right and 5dp up.
            ShopUnreadBadge(
                count = badge,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(8.dp, (-5).dp)
            )
        }
        Spacer(Modifier.height(5.dp))
        Text(
            text = label,
            color = ShopColors.titleText,
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}

private fun String?.validIconUrl(): String? {
    val raw = this?.trim().orEmpty()
    return raw.takeIf { it.startsWith("http://") || it.startsWith("https://") }
}
