package com.telravo.app.features.merchant.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopTopBar

class MerchantWalletScreen : Screen {
    @Composable
    override fun Content() {
        val screenModel = rememberScreenModel { MerchantWalletScreenModel() }
        val overview by screenModel.overview.collectAsState()
        val records by screenModel.records.collectAsState()
        val actionType by screenModel.actionType.collectAsState()
        val total by screenModel.total.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val wasLoaded by screenModel.loaded.collectAsState()
        val error by screenModel.error.collectAsState()
        val sessionExpired by screenModel.sessionExpired.collectAsState()
        val listState = rememberLazyListState()

        ShopRefreshOnReturn(onRefresh = screenModel::refresh)
        // Keying on sessionExpired makes the toast and navigation run once each time it becomes
        // true, not on every recomposition.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }

        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = screenModel::loadMore,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The remembered lambda gives ShopTopBar the same instance across recompositions.
            ShopTopBar(title = "钱包", onBackClick = remember { { AppNavigator.pop() } })

            // The full-page error replaces the list only while no overview has loaded. Once an
            // overview exists, a later error keeps the overview and records on screen.
            if (overview == null && error.isNotBlank()) {
                ShopEmptyState(
                    message = error,
                    buttonText = "重试",
                    onButtonClick = screenModel::refresh,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // With no overview and a blank error, a loading placeholder takes the
                    // overview's place.
                    overview?.let { walletOverview ->
                        item {
                            WalletOverviewCard(overview = walletOverview)
                        }
                    } ?: item {
                        ShopEmptyState(
                            modifier = Modifier.height(80.dp),
                            message = "加载中...",
                        )
                    }

                    item {
                        MerchantTabBar(
                            tabs = WALLET_ACTION_TABS.map { MerchantTabItem(it.key, it.label) },
                            selectedKey = actionType?.toString().orEmpty(),
                            onSelected = { key -> screenModel.setActionType(key.toIntOrNull()) },
                        )
                    }

                    // The spinner shows only when there are no records yet, so a refresh with
                    // records already present keeps the old list visible.
                    if (isLoading && records.isEmpty()) {
                        item {
                            ShopEmptyState(
                                modifier = Modifier.height(160.dp),
                                message = "加载中...",
                            )
                        }
                    } else if (wasLoaded && records.isEmpty()) {
                        item {
                            ShopEmptyState(
                                modifier = Modifier.height(200.dp),
                                message = "暂无流水记录",
                            )
                        }
                    } else {
                        // Keying by id keeps item state and scroll position stable as pages are
                        // appended. Duplicate ids within records make LazyColumn throw.
                        items(records, key = { it.id }) { record ->
                            WalletRecordCard(record = record)
                        }

                        if (isLoadingMore) {
                            item {
                                LoadingMoreFooter()
                            }
                        } else if (!hasMore && records.size > 1) {
                            item {
                                Text(
                                    text = "共 $total 条",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(8.dp),
                                    color = ShopColors.hintText,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
