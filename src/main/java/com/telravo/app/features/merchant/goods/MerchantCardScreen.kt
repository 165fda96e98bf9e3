package com.telravo.app.features.merchant.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.merchant.MERCHANT_CARD_TABS
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantFilterChip
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar

// 商家端卡密管理：状态页签 + SKU/批次号筛选 → 卡密列表（可作废），另有批次面板、导入面板与整批作废确认。
class MerchantCardScreen(
    private val goodsId: Long = 0,
    private val goodsTitle: String = "",
) : Screen {

    @Composable
    override fun Content() {
        val model = rememberScreenModel { MerchantCardScreenModel(goodsId) }
        val skus by model.skus.collectAsState()
        val skuFilter by model.skuFilter.collectAsState()
        val status by model.status.collectAsState()
        val batchNo by model.batchNo.collectAsState()
        val cards by model.cards.collectAsState()
        val total by model.total.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val busyCardId by model.busyCardId.collectAsState()
        val toast by model.toast.collectAsState()
        val batchSheetOpen by model.batchSheetOpen.collectAsState()
        val importOpen by model.importOpen.collectAsState()
        val pendingBatchInvalidate by model.pendingBatchInvalidate.collectAsState()
        val fetchedTitle by model.goodsTitle.collectAsState()
        val listState = rememberLazyListState()

        // 回到本页时刷新一次。
        ShopRefreshOnReturn { model.refresh() }

        // Replace rather than push the auth screen, so going back cannot return to a screen whose
        // session has expired.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) { AppToast.show("商家端登录已过期，请重新验证"); AppNavigator.replace(MerchantAuthScreen()) }
        }
        // The toast is consumed after showing so the key returns to blank. The same message posted
        // again then still changes the key and shows again.
        LaunchedEffect(toast) { if (toast.isNotBlank()) { AppToast.show(toast); model.consumeToast() } }
        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore) { model.loadMore() }

        Box(modifier = Modifier.fillMaxSize().background(ShopColors.PageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                // For the title, the fetched title is preferred over the one passed in, and "卡密"
                // is used only when both are blank.
                val navTitle = fetchedTitle.ifBlank { goodsTitle.ifBlank { "卡密" } }
                ShopTopBar(
                    title = navTitle,
                    onBack = { AppNavigator.pop() },
                    actions = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TopBarAction("批次") { model.openBatchSheet() }
                            // 仅指定商品时可导入
                            TopBarAction("导入", enabled = goodsId > 0) { model.openImport() }
                        }
                    },
                )

                val tabItems = MERCHANT_CARD_TABS.map { MerchantTabItem(it.key, it.label) }
                MerchantTabBar(tabItems, status, { model.setStatus(it) })

                // SKU 筛选（多 SKU 时显示）
                if (skus.size > 1) {
                    Row(
                        modifier = Modifier.fillMaxWidth().background(ShopColors.CardBg)
                            .horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A skuFilter of 0 means all specs. This chip is selected only in that
                        // state.
                        MerchantFilterChip("全部规格", skuFilter == 0L) { model.setSkuFilter(0) }
                        Spacer(Modifier.width(6.dp))
                        skus.forEach { s ->
                            MerchantFilterChip(s.specName.ifBlank { "规格 #${s.id}" }, skuFilter == s.id) { model.setSkuFilter(s.id) }
                            Spacer(Modifier.width(6.dp))
                        }
                    }
                }

                // 批次号搜索
                Column(modifier = Modifier.fillMaxWidth().background(ShopColors.CardBg).padding(12.dp)) {
                    ShopSearchField(batchNo, "输入完整批次号精确查找") { model.setBatchNo(it) }
                }

                when {
                    // The spinner replaces the list only when there is nothing to show yet. A
                    // refresh with cards already loaded keeps the list on screen.
                    isLoading && cards.isEmpty() -> ShopLoading()
                    // The empty state waits for `loaded`, so no "no cards" message appears before
                    // the first fetch finishes.
                    loaded && cards.isEmpty() -> ShopEmptyState(
                        when {
                            // 空态分流：批次号未命中 / 还没有卡密 / 筛选下为空
                            batchNo.isNotBlank() -> "没有这个批次号的卡密（批次号需完整）"
                            // A blank status and a skuFilter of 0 or less mean no filter is
                            // applied, so the store truly has no cards yet.
                            status.isBlank() && skuFilter <= 0L -> "还没有卡密，点右上角「导入」粘贴卡密"
                            else -> "该筛选下没有卡密"
                        },
                    )
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(), state = listState,
                        contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying rows by card id keeps per-row state attached to the right card
                        // when pages append or a card is invalidated.
                        items(cards, key = { it.id }) { c ->
                            val gl = if (goodsId > 0) "" else model.goodsLabel(c.goodsId)
                            MerchantCardRow(c, gl, model.skuLabel(c.skuId), busyCardId == c.id) { model.invalidateCard(c) }
                        }
                        // While more pages load, an empty item is appended. The total footer
                        // appears only once paging is exhausted and there is more than one card.
                        if (isLoadingMore) item { } else if (!hasMore && cards.size > 1) item { ListFooter("共 $total 条") }
                    }
                }
            }

            // The sheets are drawn after the Column inside the Box so they overlay the list.
            if (batchSheetOpen) BatchSheet(model) { model.closeBatchSheet() }

            if (importOpen) ImportSheet(model) { model.dismissImport() }
        }

        // 整批作废二次确认
        pendingBatchInvalidate?.let { batch ->
            IosConfirmDialog(
                title = "作废整批卡密？",
                message = "批次 ${batch.batchNo}\n本批共 ${batch.total} 条，其中未使用 ${batch.unused} 条将被作废。\n已使用和已作废的不受影响，且作废不可撤销。",
                confirmText = "作废",
                confirmColor = ShopColors.Accent,
                onConfirm = { model.confirmInvalidateBatch() },
                onDismiss = { model.dismissInvalidateBatch() },
            )
        }
    }
}
