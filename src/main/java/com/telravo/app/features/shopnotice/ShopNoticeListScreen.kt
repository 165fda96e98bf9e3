/*
 * Shows a paged list of shop notices as a Voyager screen, reading the rows and loading flags from
 * ShopNoticeListScreenModel as Compose state. ShopTradeLoadMoreEffect gets the list scroll state,
 * hasMore and isLoadingMore, plus a callback that calls model.loadMore(). The body then shows
 * either a spinner, an error with retry, an empty message or the list. Tapping a card passes that
 * notice to navigateShopNotice.
 */
package com.telravo.app.features.shopnotice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

class ShopNoticeListScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so loaded
        // pages and flags are not lost.
        val model = rememberScreenModel { ShopNoticeListScreenModel() }
        val list by model.list.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val errorMessage by model.error.collectAsState()
        val listState = rememberLazyListState()

        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore) { model.loadMore() }

        Column(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ShopTopBar("订单通知", onBack = { AppNavigator.pop() })
            // Branch order matters: the first-load spinner wins over an error, and the error and
            // empty states appear only while the list is empty, so existing rows stay visible
            // during reloads or later failures.
            when {
                isLoading && list.isEmpty() -> ShopLoading()
                errorMessage.isNotBlank() && list.isEmpty() -> ShopEmptyState(errorMessage, actionText = "重试") { model.loadFirstPage() }
                // loaded separates a finished fetch that returned nothing from one not yet made;
                // with no flags set, an empty LazyColumn is shown instead.
                loaded && list.isEmpty() -> ShopEmptyState("还没有通知")
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keys by id keep row state stable as pages are appended; Compose rejects
                        // duplicate keys.
                        items(list, key = { it.id }) { notice ->
                            NoticeCard(notice, onClick = { navigateShopNotice(notice) })
                        }
                        // The end-of-list footer needs both no further page and at least one row.
                        if (isLoadingMore) {
                            item { ShopLoadingMore() }
                        } else if (!hasMore && list.isNotEmpty()) {
                            item { ShopNoMore() }
                        }
                    }
                }
            }
        }
    }
}
