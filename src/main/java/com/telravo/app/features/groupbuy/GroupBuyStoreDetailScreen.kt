/*
 * Renders the detail page for one group-buy store, fed by the StateFlows of a
 * GroupBuyStoreDetailScreenModel created for the given store id. Control first picks one of
 * several states: a full-screen loader, an error view with retry, or the store content with a
 * floating overlay bar. A snapshotFlow on the list's layout asks the model for more deals as the
 * user nears the end of the list. Callbacks from the content, the overlay bar and the share sheet
 * push other screens onto the Voyager navigator. The share sheet is driven by a local flag and
 * reads the same loaded store.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.features.chat.productshare.ShareProductScreen
import com.telravo.app.features.chat.productshare.ShareSectionFilter
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.platform.GroupBuyOpenInMapApp
import com.telravo.app.features.groupbuy.share.GroupBuyStoreShareSheet
import com.telravo.app.features.groupbuy.share.sendGroupBuyStoreToTarget
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Shop
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * A Voyager screen whose only input is the store id; everything else is loaded by the screen
 * model.
 */
class GroupBuyStoreDetailScreen(
    private val storeId: String
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes the store id, so the remembered model is bound to that id rather than
        // shared across stores.
        val screenModel = rememberScreenModel(tag = "groupbuy_store:$storeId") {
            GroupBuyStoreDetailScreenModel(storeId)
        }

        val store by screenModel.store.collectAsState()
        val deals by screenModel.deals.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingDeals by screenModel.isLoadingDeals.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val errorMessage by screenModel.errorMessage.collectAsState()
        var showShareSheet by remember { mutableStateOf(false) }

        val listState = rememberLazyListState()
        // derivedStateOf makes readers recompose only when the Boolean flips, not on every scroll
        // pixel; the bar turns on once the first item is scrolled more than 220 px or is fully
        // past.
        val showOverlayBar by remember {
            derivedStateOf {
                listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 220
            }
        }
        // The effect below is started once and never restarted, so these wrappers let it read the
        // latest hasMore, isLoadingMore and loadMore reference on each emission.
        val hasMoreState by rememberUpdatedState(hasMore)
        val isLoadingMoreState by rememberUpdatedState(isLoadingMore)
        val loadMoreState by rememberUpdatedState(screenModel::loadMore)

        // Keyed on listState, so one collector lives for as long as this list state.
        LaunchedEffect(listState) {
            snapshotFlow {
                val layoutInfo = listState.layoutInfo
                // Uses -1 when no item is visible, which never satisfies the threshold below.
                val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                val totalItems = layoutInfo.totalItemsCount
                lastVisibleIndex to totalItems
            }
                .distinctUntilChanged()
                .collect { (lastVisibleIndex, totalItems) ->
                    if (totalItems > 0 &&
                        lastVisibleIndex >= (totalItems - 3) &&
                        hasMoreState &&
                        !isLoadingMoreState
                    ) {
                        // Fires when the last visible index reaches the final three items; with 20
                        // items, indexes 17, 18 and 19 qualify. Because of distinctUntilChanged,
                        // it re-checks only when the visible index or item count changes, so
                        // hasMore turning true while the list sits still does not by itself
                        // trigger a load.
                        loadMoreState()
                    }
                }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            when {
                // Branch order matters: the full-screen loader and error view appear only while no
                // store is held, so a reload after success keeps the existing content on screen.
                isLoading && store == null -> {
                    GroupBuyLoading(modifier = Modifier.fillMaxSize())
                }
                // The retry action calls the model's load, which re-runs the initial fetch.
                errorMessage.isNotBlank() && store == null -> {
                    GroupBuyEmptyView(
                        message = errorMessage,
                        modifier = Modifier.fillMaxSize(),
                        icon = Iconsax.Outline.Shop,
                        actionText = "重新加载",
                        onAction = screenModel::load,
                    )
                }
                // Covers the gap where there is no store, no load in progress and no error, for
                // example before the first load starts.
                store == null -> {
                    GroupBuyLoading(modifier = Modifier.fillMaxSize())
                }
                else -> {
                    // The earlier branches handled a null store, so this is non-null; the local
                    // copy pins one value for the report and qualification lambdas.
                    val currentStore = store!!
                    StoreContent(
                        store = currentStore,
                        deals = deals,
                        listState = listState,
                        isLoadingDeals = isLoadingDeals,
                        isLoadingMore = isLoadingMore,
                        hasMore = hasMore,
                        onOpenDeal = { dealId ->
                            navigator.push(GroupBuyDealDetailScreen(dealId, "store"))
                        },
                        onOpenDealReviews = { dealId, dealTitle ->
                            navigator.push(GroupBuyReviewListScreen(dealId = dealId, dealTitle = dealTitle))
                        },
                        onNavigate = { s: GroupBuyStore ->
                            val handled = GroupBuyOpenInMapApp(
                                latitude = s.lat,
                                longitude = s.lng,
                                name = s.name,
                                address = s.address,
                            )
                            if (!handled) {
                                // Falls back to the in-app map screen only when
                                // GroupBuyOpenInMapApp returns false, using the same name, address
                                // and coordinates.
                                navigator.push(
                                    GroupBuyStoreMapScreen(
                                        name = s.name,
                                        address = s.address,
                                        latitude = s.lat,
                                        longitude = s.lng,
                                    )
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Placed after StoreContent in the Box so it draws above the list; its
                    // visibility follows the scroll-derived flag.
                    StoreOverlayBar(
                        show = showOverlayBar,
                        onBack = { navigator.pop() },
                        onShare = { showShareSheet = true },
                        onReport = {
                            navigator.push(
                                GroupBuyStoreReportScreen(
                                    storeId = currentStore.id,
                                    storeName = currentStore.name,
                                    storeCover = currentStore.cover,
                                    storeAddress = currentStore.address,
                                )
                            )
                        },
                        onOpenQualification = {
                            navigator.push(
                                GroupBuyStoreQualificationScreen(
                                    storeId = currentStore.id,
                                    storeName = currentStore.name,
                                    storeCover = currentStore.cover,
                                    storeAddress = currentStore.address,
                                )
                            )
                        },
                    )
                }
            }

            // With no store, only the back action does anything; share, report and qualification
            // are empty because there is no store to pass on.
            if (store == null) {
                StoreOverlayBar(
                    show = false,
                    onBack = { navigator.pop() },
                    onShare = {},
                    onReport = {},
                    onOpenQualification = {},
                )
            }

            if (showShareSheet) {
                // If the store is null, this returns from the Box content and skips the sheet,
                // while showShareSheet stays true until a store arrives.
                val shareStore = store ?: return@Box
                // Both send actions push the same share picker with a sender bound to this store
                // and differ only in the FRIEND or GROUP section filter and the title.
                GroupBuyStoreShareSheet(
                    store = shareStore,
                    onDismiss = { showShareSheet = false },
                    onSendToFriend = {
                        navigator.push(
                            ShareProductScreen(
                                customSender = { target -> sendGroupBuyStoreToTarget(target, shareStore) },
                                sectionFilter = ShareSectionFilter.FRIEND,
                                title = "分享给好友",
                            )
                        )
                    },
                    onSendToGroup = {
                        navigator.push(
                            ShareProductScreen(
                                customSender = { target -> sendGroupBuyStoreToTarget(target, shareStore) },
                                sectionFilter = ShareSectionFilter.GROUP,
                                title = "分享到群聊",
                            )
                        )
                    },
                )
            }
        }
    }
}
