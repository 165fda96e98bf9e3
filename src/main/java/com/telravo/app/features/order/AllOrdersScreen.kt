/*
 * Shows one scrolling list that mixes shop orders and group-buy orders, filtered by a status tab.
 * All data lives in AllOrdersScreenModel, whose flows are collected here so that any change
 * recomposes the screen. User actions go back to the model: choosing a tab calls setTab, and the
 * load-more effect and the return-refresh hook call loadMore and refresh. Tapping a card opens the
 * detail screen that matches its entry kind, and group-buy cards also get a merchant-contact
 * action.
 */
package com.telravo.app.features.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.features.groupbuy.GroupBuyOrderDetailScreen
import com.telravo.app.features.groupbuy.openGroupBuyMerchantService
import com.telravo.app.features.profile.userposts.LoadMoreFooter
import com.telravo.app.features.shop.ShopOrderDetailScreen
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.ShopTradeTabBar
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.receiptItem

/**
 * 聚合商城订单与拼团订单的全部订单页。
 */
class AllOrdersScreen(private val initialTab: String = "all") : Screen {
    @Composable
    override fun Content() {
        // The tag includes initialTab, so screens opened on different starting tabs keep separate
        // models; for example, the default gives the tag "all_orders:all".
        val screenModel = rememberScreenModel(tag = "all_orders:$initialTab") { AllOrdersScreenModel(initialTab) }
        val orders by screenModel.orders.collectAsState()
        val selectedTab by screenModel.tab.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val errorMessage by screenModel.errorMessage.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // This one list state is shared by the load-more effect and the LazyColumn, so the effect
        // sees the same scroll position the user does.
        val listState = rememberLazyListState()

        // The effect receives the hasMore and isLoadingMore flags together with the model's
        // loadMore, so the decision to fetch another page rests on the model's own flags.
        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = screenModel::loadMore
        )
        // Hands the model's refresh to the return hook, so coming back to this screen can reload
        // the orders.
        ShopRefreshOnReturn(screenModel::refresh)

        Box(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(title = "我的订单", onBack = { navigator.pop() })
                ShopTradeTabBar(
                    tabs = AllOrderTabs,
                    current = selectedTab,
                    onSelect = { screenModel.setTab(it) }
                )

                // The spinner replaces the content only when nothing is loaded yet; a reload while
                // orders are already shown leaves the existing list on screen.
                if (isLoading && orders.isEmpty()) {
                    ShopLoading(modifier = Modifier.weight(1f))
                } else if (orders.isEmpty()) {
                    // A non-blank errorMessage takes priority as the empty-state text. Otherwise
                    // the tab picks the wording: "all" gets the general message and any other tab
                    // gets the per-status message.
                    ShopEmptyState(
                        text = errorMessage.ifBlank {
                            if (selectedTab == "all") "暂无订单" else "暂无该状态的订单"
                        },
                        icon = Iconsax.Outline.receiptItem,
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    // Each of the three branches uses weight(1f), so it fills whatever height the
                    // top bar and tab row leave free.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keying by entry.key keeps each row's identity across reloads, and
                        // returning null for contentType puts every card in one shared type.
                        items(
                            items = orders,
                            key = { it.key },
                            contentType = { null }
                        ) { entry ->
                            AllOrderCard(
                                entry = entry,
                                onClick = {
                                    when (entry) {
                                        is AllOrderEntry.Shop -> navigator.push(ShopOrderDetailScreen(entry.order.id))
                                        is AllOrderEntry.GroupBuy -> navigator.push(GroupBuyOrderDetailScreen(entry.order.id))
                                    }
                                },
                                onContact = if (entry is AllOrderEntry.GroupBuy) {
                                    {
                                        // Passes the composition's coroutine scope and the order
                                        // id under refType "order", so the work it starts runs in
                                        // this screen's scope.
                                        openGroupBuyMerchantService(
                                            navigator = navigator,
                                            scope = scope,
                                            refType = "order",
                                            refId = entry.order.id
                                        )
                                    }
                                } else {
                                    null
                                }
                            )
                        }
                        // The footer comes after the last order. Because this branch is reached
                        // only when orders is non-empty, the isEmpty value passed here is false.
                        item(key = "all_orders_load_more") {
                            LoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                isEmpty = orders.isEmpty()
                            )
                        }
                    }
                }
            }
        }
    }
}
