package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.localIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions

data class GroupBuyMerchantSettlementsScreen(
    val initialStatus: Int? = null
) : Screen {
    @Composable
    override fun Content() {
        // initialStatus only seeds the model when it is first created; after that the selected
        // filter comes from model.status.
        val model = rememberScreenModel { GroupBuyMerchantSettlementsScreenModel(initialStatus) }
        val wallet by model.wallet.collectAsState()
        val settlements by model.settlements.collectAsState()
        val total by model.total.collectAsState()
        val loading by model.loading.collectAsState()
        val loadingMore by model.loadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val status by model.status.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()

        // Session expired: send the merchant back to the login screen.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
        val isTopScreen = localIsTopScreen.current
        // Keyed on isTopScreen, so this reloads on first show and again whenever the merchant
        // returns from a screen pushed above, such as a settlement's detail.
        LaunchedEffect(isTopScreen) {
            if (isTopScreen) model.refreshAll()
        }

        MiniProgramMenuActions(
            MiniProgramMenuAction("刷新") { model.refreshAll() }
        )

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(
                title = "结算管理",
                onBackClick = { AppNavigator.pop() }
            )

            WalletSummaryCard(
                wallet = wallet,
                modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp)
            )

            SettlementFilterRow(
                status = status,
                onStatusChange = { model.onStatusChange(it) },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
            )

            // A blank error means no error; when set, it shows above the list instead of replacing
            // it.
            if (error.isNotBlank()) {
                MerchantErrorLine(
                    text = error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)
                )
            }

            when {
                // The spinner replaces the list only while it is empty; a refresh with rows
                // already loaded keeps them visible until new data arrives.
                loading && settlements.isEmpty() -> GroupBuyLoading(modifier = Modifier.weight(1f))
                settlements.isEmpty() -> GroupBuyEmptyView(
                    text = "暂无结算单",
                    modifier = Modifier.weight(1f),
                    actionText = "刷新",
                    onActionClick = { model.refreshAll() }
                )
                else -> LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Shows the model's total rather than settlements.size, so the count covers
                    // pages not yet loaded.
                    item {
                        Text(
                            text = "共 $total 张结算单",
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp
                        )
                    }
                    // Ids must be unique across all loaded pages, since Compose rejects duplicate
                    // keys in one lazy list; stable keys keep each card's state across refreshes
                    // and appended pages.
                    items(settlements, key = { it.id }) { settlement ->
                        SettlementCard(
                            settlement = settlement,
                            onClick = { AppNavigator.push(GroupBuyMerchantSettlementDetailScreen(settlement.id)) }
                        )
                    }
                    // Always the last item, so paging is driven from the footer's load-more
                    // callback.
                    item {
                        SettlementListFooter(
                            loadingMore = loadingMore,
                            hasMore = hasMore,
                            onLoadMore = { model.loadMore() }
                        )
                    }
                }
            }
        }
    }
}
