package com.telravo.app.features.merchant.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MERCHANT_WITHDRAW_TABS
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

class MerchantWithdrawListScreen : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel { MerchantWithdrawListScreenModel() }
        val status by model.status.collectAsState()
        val list by model.list.collectAsState()
        val total by model.total.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val listState = rememberLazyListState()

        // Keyed on sessionExpired so it runs again when the flag flips. The early return keeps the
        // first composition from navigating. replace swaps this screen out, so back does not lead
        // to the expired list.
        LaunchedEffect(sessionExpired) {
            if (!sessionExpired) return@LaunchedEffect
            AppToast.show("商家端登录已过期，请重新验证")
            AppNavigator.replace(MerchantAuthScreen())
        }

        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = model::loadMore,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
        ) {
            ShopTopBar(title = "提现记录", onBack = AppNavigator::pop)
            MerchantTabBar(
                tabs = MERCHANT_WITHDRAW_TABS.map { MerchantTabItem(it.key, it.label) },
                selected = status,
                onSelected = model::setStatus,
            )
            when {
                // The spinner shows only while the list is empty, so a reload with rows already
                // present keeps them visible.
                isLoading && list.isEmpty() -> ShopLoading()

                // The loaded check keeps the empty message from flashing before the first fetch
                // finishes. Until then the empty LazyColumn is shown. A blank status gets the
                // general message, and any other status gets the per-status one.
                loaded && list.isEmpty() -> ShopEmptyState(
                    if (status.isBlank()) "还没有提现记录" else "这个状态下没有提现单",
                )

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id keeps rows stable as pages are appended, so ids must be unique.
                    items(list, key = { it.id }) { withdraw ->
                        WithdrawCard(withdraw)
                    }
                    when {
                        // The loading row takes priority over the footer. The total footer appears
                        // only once paging ends and there are at least two rows.
                        isLoadingMore -> item { LoadMoreRow(isLoadingMore = true) }
                        !hasMore && list.size > 1 -> item { ListFooter("共 $total 条") }
                    }
                }
            }
        }
    }
}
