/*
 * Shows a paged list of merchant notices, driven by the state flows of a screen model. Each flow
 * is collected as Compose state, so any change redraws the screen. A when block chooses between a
 * full-page loader, an error with retry, an empty message or the list itself.
 * ShopTradeLoadMoreEffect watches the list's scroll state and calls loadMore, while the footer
 * shows paging progress or an end-of-list tip. Each notice is drawn as a card with its title, an
 * optional body and its formatted creation time.
 */
package com.telravo.app.features.merchant.notice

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantNotice
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.components.clickableNoRipple

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.shop.ShopLoadedAllTip
import com.telravo.app.features.shop.ShopLoadingMore
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

/** 商家通知列表页。 */
class MerchantNoticeListScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for the life of this screen, so the list and paging
        // progress survive recomposition.
        val model = rememberScreenModel { MerchantNoticeListScreenModel() }
        val list by model.list.collectAsState()
        val loading by model.isLoading.collectAsState()
        val loadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val error by model.error.collectAsState()
        val listState = rememberLazyListState()

        // The same listState is passed to the LazyColumn below, so this effect watches the list
        // that is actually on screen.
        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = loadingMore,
            onLoadMore = { model.loadMore() },
        )

        Column(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
        ) {
            ShopTopBar(title = "商家通知", onBack = { AppNavigator.pop() })
            // Branch order matters: the loader wins over the error, which wins over the empty
            // text. For example, with loading true, error "x" and an empty list, ShopLoading is
            // shown. Every special branch needs an empty list, so once items exist a later error
            // or reload still shows them.
            when {
                loading && list.isEmpty() -> ShopLoading()
                // The error text itself is the message, and retry calls loadFirstPage rather than
                // loadMore.
                error.isNotBlank() && list.isEmpty() -> ShopEmptyState(
                    text = error,
                    actionText = "重试",
                    onAction = { model.loadFirstPage() },
                )
                // loaded separates a fetch that returned nothing from no fetch yet. Before any
                // flag is set this falls through to an empty LazyColumn.
                loaded && list.isEmpty() -> ShopEmptyState(text = "还没有通知")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys come from notice ids, so they must be unique in the list, because
                    // LazyColumn rejects duplicate keys.
                    items(
                        items = list,
                        key = { it.id },
                    ) { notice ->
                        NoticeCard(notice = notice, onClick = { navigateMerchantNotice(notice) })
                    }
                    // Footer: loading indicator while paging, or an end-of-list tip once everything is loaded
                    if (loadingMore) {
                        item { ShopLoadingMore() }
                    } else if (!hasMore && list.isNotEmpty()) {
                        item { ShopLoadedAllTip() }
                    }
                }
            }
        }
    }
}

/** 通知卡片：标题 + 正文 + 时间，点击按 ref_type 跳转 */
@Composable
private fun NoticeCard(notice: MerchantNotice, onClick: () -> Unit) {
    ShopTradeCard(modifier = Modifier.clickableNoRipple(onClick)) {
        Text(notice.title, color = ShopColors.titleText, fontSize = 14.sp)
        // A blank or whitespace-only body is skipped together with its spacer, so short notices
        // have no extra gap.
        if (notice.content.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            Text(notice.content, color = ShopColors.subText, fontSize = 13.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(shopFormatDateTime(notice.createTime), color = ShopColors.hintText, fontSize = 11.sp)
    }
}
