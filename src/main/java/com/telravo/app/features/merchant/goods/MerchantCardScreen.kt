/*
 * Drives the merchant card-key inventory screen by reading about twenty state flows from
 * MerchantCardScreenModel and sending every user action back through model methods. Status tabs,
 * SKU chips and the exact batch-number field all feed the model's filters, and the model returns
 * the paged cards list. That list is shown by LazyColumn and extended by the shared load-more
 * effect. The batch sheet and import sheet are overlays gated by model flags, each closed through
 * its own model callback. Whole-batch invalidation is two steps: the batch sheet asks the model,
 * and a non-null pendingBatchInvalidate then shows the confirm dialog.
 */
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantCard
import com.telravo.app.api.model.MerchantCardBatch
import com.telravo.app.api.model.merchantCardStatusText
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.shop.ShopTradeButton
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.components.clickableNoRipple

// 商家端卡密管理：状态页签 + SKU/批次号筛选 → 卡密列表（可作废），另有批次面板、导入面板与整批作废确认。
class MerchantCardScreen(
    private val goodsId: Long = 0,
    private val goodsTitle: String = "",
) : Screen {

    @Composable
    override fun Content() {
        // The model is created once per screen with goodsId fixed at construction. Elsewhere
        // goodsId > 0 means one specific product: import is enabled and per-row goods labels are
        // hidden. 0 means cards across goods.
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
        // The same list state goes to the LazyColumn and to the load-more effect, so the effect
        // can watch how far the list has scrolled.
        val listState = rememberLazyListState()

        // 回到本页时刷新一次。
        ShopRefreshOnReturn { model.refresh() }

        // Keyed on the flag, so it runs again only when sessionExpired changes. Once it is true, a
        // toast is shown and this screen is replaced with the auth screen.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) { AppToast.show("商家端登录已过期，请重新验证"); AppNavigator.replace(MerchantAuthScreen()) }
        }
        // The effect reruns only when the toast string changes. consumeToast must therefore be
        // called after showing it, or an identical follow-up message would produce no new toast.
        LaunchedEffect(toast) { if (toast.isNotBlank()) { AppToast.show(toast); model.consumeToast() } }
        // Hands the list state and both paging flags to the shared paging helper, which decides
        // when to call loadMore.
        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore) { model.loadMore() }

        Box(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Fallback chain for the title. The model's fetched title wins, then the
                // constructor's goodsTitle, then a literal. Example: fetched "" and goodsTitle
                // "Gift" gives "Gift".
                val navTitle = fetchedTitle.ifBlank { goodsTitle.ifBlank { "卡密" } }
                ShopTopBar(
                    title = navTitle,
                    onBack = { AppNavigator.pop() },
                    trailing = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TopBarAction("批次") { model.openBatchSheet() }
                            // 仅指定商品时可导入
                            TopBarAction("导入", enabled = goodsId > 0) { model.openImport() }
                        }
                    },
                )

                // Each tab's key becomes the status value sent to setStatus. A blank status is
                // treated below as "no status filter" when picking the empty-state text.
                val tabItems = MERCHANT_CARD_TABS.map { MerchantTabItem(it.key, it.label) }
                MerchantTabBar(tabItems, status, { model.setStatus(it) })

                // SKU 筛选（多 SKU 时显示）
                if (skus.size > 1) {
                    // Shown only when there are at least two SKUs. skuFilter uses 0 as "all
                    // specs", and a blank spec name falls back to "规格 #id".
                    Row(
                        modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg)
                            .horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        MerchantFilterChip("全部规格", skuFilter == 0L) { model.setSkuFilter(0) }
                        Spacer(Modifier.width(6.dp))
                        skus.forEach { s ->
                            MerchantFilterChip(s.specName.ifBlank { "规格 #${s.id}" }, skuFilter == s.id) { model.setSkuFilter(s.id) }
                            Spacer(Modifier.width(6.dp))
                        }
                    }
                }

                // 批次号搜索
                Column(modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg).padding(12.dp)) {
                    // The placeholder asks for the complete batch number, since the lookup is
                    // exact rather than partial.
                    ShopSearchField(batchNo, "输入完整批次号精确查找", { model.setBatchNo(it) })
                }

                when {
                    // The spinner replaces the content only while the list is empty, so a refresh
                    // with cards already present keeps the list on screen.
                    isLoading && cards.isEmpty() -> ShopLoading()
                    // The empty state needs loaded, so an empty list before the first load
                    // finishes falls through to an empty LazyColumn. Branch order matters: a batch
                    // number wins first. Example: batchNo "", status "", skuFilter 0 gives the
                    // import hint, while status "used" with the rest unchanged gives "该筛选下没有卡密".
                    loaded && cards.isEmpty() -> ShopEmptyState(
                        when {
                            // 空态分流：批次号未命中 / 还没有卡密 / 筛选下为空
                            batchNo.isNotBlank() -> "没有这个批次号的卡密（批次号需完整）"
                            status.isBlank() && skuFilter <= 0L -> "还没有卡密，点右上角「导入」粘贴卡密"
                            else -> "该筛选下没有卡密"
                        },
                    )
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(), state = listState,
                        contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Items are keyed by card id so rows keep identity as pages are appended.
                        // The goods label is computed only for the all-goods view, and busy marks
                        // the single card whose invalidation is in flight.
                        items(cards, key = { it.id }) { c ->
                            val gl = if (goodsId > 0) "" else model.goodsLabel(c.goodsId)
                            MerchantCardRow(c, gl, model.skuLabel(c.skuId), busyCardId == c.id) { model.invalidateCard(c) }
                        }
                        // An empty item fills the slot while more is loading. The footer appears
                        // only when no pages remain and there are at least two cards. Its count
                        // comes from the model's total, not from cards.size.
                        if (isLoadingMore) item { } else if (!hasMore && cards.size > 1) item { ListFooter("共 $total 条") }
                    }
                }
            }

            // Both sheets are placed after the Column inside the Box, so they draw over the list.
            if (batchSheetOpen) BatchSheet(model) { model.closeBatchSheet() }

            if (importOpen) ImportSheet(model) { model.dismissImport() }
        }

        // 整批作废二次确认
        pendingBatchInvalidate?.let { batch ->
            IosConfirmDialog(
                title = "作废整批卡密？",
                message = "批次 ${batch.batchNo}\n本批共 ${batch.total} 条，其中未使用 ${batch.unused} 条将被作废。\n已使用和已作废的不受影响，且作废不可撤销。",
                confirmText = "作废",
                confirmColor = ShopColors.accent,
                onConfirm = { model.confirmInvalidateBatch() },
                onDismiss = { model.dismissInvalidateBatch() },
            )
        }
    }
}

// -------- 子组件 --------

@Composable
internal fun TopBarAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, the label gets the hint color and no click modifier, so taps do nothing.
    val color = if (enabled) ShopColors.titleText else ShopColors.hintText
    val mod = if (enabled) androidx.compose.ui.Modifier.clickableNoRipple(onClick)
        else androidx.compose.ui.Modifier
    // The click modifier is applied before padding, so the touch area covers the padded bounds,
    // not just the glyphs.
    Text(
        text = text,
        modifier = androidx.compose.ui.Modifier
            .then(mod)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = color,
        fontSize = 14.sp,
    )
}

/**
 * Centered, muted footer text spanning the full width, used under the finished list.
 */
@Composable
internal fun ListFooter(text: String) {
    Text(
        text = text,
        modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(8.dp),
        color = ShopColors.hintText,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * 库存卡行：状态 + 批次号 + 商品 / 规格 / 导入时间；
 * 已用行带使用时间 + 关联订单号；未用行带「作废」小按钮（作废中不可再点）。
 */
@Composable
internal fun MerchantCardRow(
    card: MerchantCard,
    goodsLabel: String,
    skuLabel: String,
    busy: Boolean,
    onInvalidate: () -> Unit,
) {
    ShopTradeCard {
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val statusText = merchantCardStatusText(card.status)
            // Badge color: unused cards get the accent color, used cards the secondary color, and
            // every other status the hint color.
            val badgeColor = when {
                card.isUnused -> ShopColors.accent
                card.isUsed -> ShopColors.subText
                else -> ShopColors.hintText
            }
            Text(statusText, color = badgeColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(androidx.compose.ui.Modifier.width(8.dp))
            // Weight 1 lets the batch number take the remaining width and ellipsize, leaving room
            // for the trailing button.
            Text(
                if (card.batchNo.isBlank()) "无批次" else card.batchNo,
                modifier = androidx.compose.ui.Modifier.weight(1f),
                color = ShopColors.hintText,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The button exists only for unused cards.
            if (card.isUnused) {
                // While busy, the label changes and the click is ignored, so repeated taps don't
                // send a second invalidation for the same card.
                ShopTradeButton(
                    text = if (busy) "作废中…" else "作废",
                    onClick = { if (!busy) onInvalidate() },
                )
            }
        }
        // Goods label is blank when the screen is scoped to one product, so the line is skipped.
        if (goodsLabel.isNotBlank()) ShopTradeInfoLine("商品", goodsLabel)
        if (skuLabel.isNotBlank()) ShopTradeInfoLine("规格", skuLabel)
        ShopTradeInfoLine("导入时间", shopFormatDateTime(card.createTime))
        if (card.isUsed) {
            // A used card with no usedAt simply omits the usage-time line.
            card.usedAt?.let { ShopTradeInfoLine("使用时间", shopFormatDateTime(it)) }
            // subOrderId is preferred and orderId is used only when it is null. Example:
            // subOrderId null, orderId 42 shows "#42". subOrderId 0 with orderId 42 shows nothing,
            // because 0 is not null and fails the > 0 check.
            val sub = card.subOrderId ?: card.orderId
            if (sub != null && sub > 0L) ShopTradeInfoLine("关联订单", "#$sub")
        }
        // The remark line appears only when the card has non-blank remark text.
        if (card.remark.isNotBlank()) ShopTradeInfoLine("备注", card.remark)
    }
}

/** 批次 sheet：按批次筛选库存 + 整批作废。 */
@Composable
internal fun BatchSheet(model: MerchantCardScreenModel, onDismiss: () -> Unit) {
    // The sheet reads its own batch flows from the model, independently of the main card list.
    val batches by model.batches.collectAsState()
    val batchesLoading by model.batchesLoading.collectAsState()
    AppBottomSheet(title = "导入批次", onDismiss = onDismiss) { dismiss ->
        when {
            // The spinner shows only while loading with no batches yet. Otherwise an empty list
            // gives the hint text, and a non-empty one is capped at 340dp tall and scrolls.
            batchesLoading && batches.isEmpty() -> Box(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(120.dp),
                contentAlignment = Alignment.Center,
            ) { ShopLoading() }
            batches.isEmpty() -> Text(
                "还没有导入过卡密",
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(vertical = 30.dp),
                color = ShopColors.hintText,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            else -> Column(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .heightIn(max = 340.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // "看这一批" sets the batch filter and closes the sheet through the sheet's dismiss.
                // Whole-batch invalidation only records the request; the confirm dialog is shown
                // by Content from pendingBatchInvalidate.
                batches.forEach { item ->
                    BatchRow(
                        batch = item,
                        onFilter = { model.filterByBatch(item); dismiss() },
                        onInvalidate = { model.askInvalidateBatch(item) },
                    )
                }
            }
        }
    }
}

/**
 * One batch summary: number (or a placeholder when blank), per-status counts, creation time, and
 * action buttons aligned to the right.
 */
@Composable
private fun BatchRow(
    batch: MerchantCardBatch,
    onFilter: () -> Unit,
    onInvalidate: () -> Unit,
) {
    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .background(ShopColors.tagBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            if (batch.batchNo.isBlank()) "无批次号" else batch.batchNo,
            color = ShopColors.titleText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(androidx.compose.ui.Modifier.height(4.dp))
        // The four counts come straight from the batch object, not from the currently loaded
        // cards.
        Text(
            "共 ${batch.total}　未用 ${batch.unused}　已用 ${batch.used}　作废 ${batch.invalid}",
            color = ShopColors.subText,
            fontSize = 12.sp,
        )
        Spacer(androidx.compose.ui.Modifier.height(2.dp))
        Text(
            shopFormatDateTime(batch.createTime),
            color = ShopColors.hintText,
            fontSize = 11.sp,
        )
        Spacer(androidx.compose.ui.Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted spacer pushes both buttons to the right edge.
            Spacer(androidx.compose.ui.Modifier.weight(1f))
            ShopTradeButton(text = "看这一批", onClick = onFilter)
            Spacer(androidx.compose.ui.Modifier.width(8.dp))
            // Whole-batch invalidation is offered only when unused cards remain, since the confirm
            // text says only unused ones are affected.
            if (batch.unused > 0L) {
                ShopTradeButton(text = "整批作废", onClick = onInvalidate)
            }
        }
    }
}

/** 导入 sheet：多规格时先选规格 + 多行卡密 + 备注；导入完成后展示回执。 */
@Composable
internal fun ImportSheet(model: MerchantCardScreenModel, onDismiss: () -> Unit) {
    // The form fields, selected SKU, progress flag, error and result all live in the model, so the
    // sheet holds no local state.
    val text by model.importText.collectAsState()
    val remark by model.importRemark.collectAsState()
    val skus by model.skus.collectAsState()
    val importSkuId by model.importSkuId.collectAsState()
    val importing by model.importing.collectAsState()
    val importError by model.importError.collectAsState()
    val importResult by model.importResult.collectAsState()

    AppBottomSheet(title = "导入卡密", onDismiss = onDismiss) { dismiss ->
        val result = importResult
        // importResult is a delegated property and can't be smart-cast, so it is copied into a
        // local first. A non-null result swaps the whole form for the receipt.
        if (result != null) {
            // 导入回执
            Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth()) {
                Text(
                    "导入完成",
                    color = ShopColors.titleText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(androidx.compose.ui.Modifier.height(10.dp))
                // Receipt counts are shown as returned: submitted valid lines, imported, and
                // skipped duplicates, plus the batch number assigned to the import.
                ShopTradeInfoLine("提交有效行数", result.total.toString())
                ShopTradeInfoLine("成功入库", result.imported.toString(), ShopColors.accent)
                ShopTradeInfoLine("重复跳过", "${result.duplicated}（库里已有，未重复入库）")
                ShopTradeInfoLine("批次号", result.batchNo)
                Spacer(androidx.compose.ui.Modifier.height(12.dp))
                // This button uses the sheet's dismiss, the same path as the sheet's own close
                // action, which ends in dismissImport.
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .background(ShopColors.accent, RoundedCornerShape(22.dp))
                        .clickableNoRipple { dismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("知道了", color = Color.White, fontSize = 15.sp)
                }
            }
        } else {
        Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth()) {
            // The SKU picker appears only with at least two SKUs. Chips use the same blank-name
            // fallback as the filter row.
            if (skus.size > 1) {
                Text("导入到规格", color = ShopColors.subText, fontSize = 13.sp)
                Spacer(androidx.compose.ui.Modifier.height(6.dp))
                Row(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    skus.forEach { sku ->
                        MerchantFilterChip(
                            text = sku.specName.ifBlank { "规格 #${sku.id}" },
                            selected = importSkuId == sku.id,
                            onClick = { model.setImportSku(sku.id) },
                        )
                        Spacer(androidx.compose.ui.Modifier.width(6.dp))
                    }
                }
                Spacer(androidx.compose.ui.Modifier.height(12.dp))
            }
            Text("卡密内容（一行一条，从 Excel 直接粘贴即可）", color = ShopColors.subText, fontSize = 13.sp)
            Spacer(androidx.compose.ui.Modifier.height(6.dp))
            // A fixed 120dp height with at most 6 visible lines. Pasted content can hold many more
            // lines, one card key per line.
            MerchantField(
                value = text,
                onValueChange = { model.setImportText(it) },
                placeholder = "例如：\nABCD-1234-EFGH\nABCD-5678-IJKL",
                modifier = androidx.compose.ui.Modifier.height(120.dp),
                maxLines = 6,
            )
            Spacer(androidx.compose.ui.Modifier.height(10.dp))
            Text("备注（可选，只给自己看）", color = ShopColors.subText, fontSize = 13.sp)
            Spacer(androidx.compose.ui.Modifier.height(6.dp))
            MerchantField(
                value = remark,
                onValueChange = { model.setImportRemark(it) },
                placeholder = "如：国庆批次 / 供应商 A",
            )
            // A non-blank importError is shown in the accent color just above the submit button.
            if (importError.isNotBlank()) {
                Spacer(androidx.compose.ui.Modifier.height(8.dp))
                Text(importError, color = ShopColors.accent, fontSize = 13.sp)
            }
            Spacer(androidx.compose.ui.Modifier.height(14.dp))
            // canImport() is read twice, once for the background and once for the click, so both
            // follow the same answer. When it is false the button turns grey and has no click
            // handler.
            Box(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(
                        if (model.canImport()) ShopColors.accent else ShopColors.starEmpty,
                        RoundedCornerShape(22.dp),
                    )
                    .then(
                        if (model.canImport()) androidx.compose.ui.Modifier
                            .clickableNoRipple { model.submitImport() }
                        else androidx.compose.ui.Modifier
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The label changes to "导入中…" while importing is true. Whether a second tap is
                // accepted then depends only on canImport().
                Text(
                    text = if (importing) "导入中…" else "导入",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(androidx.compose.ui.Modifier.height(6.dp))
            // The 5000-line cap and duplicate skipping are stated only as hint text here. This
            // composable does not count lines itself.
            Text(
                "单次最多 5000 条；库里已存在的卡密会被自动跳过，不会重复入库。",
                color = ShopColors.hintText,
                fontSize = 11.sp,
            )
        }
        }
    }
}
