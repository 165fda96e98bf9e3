/*
 * Renders a group-buy provider's paged list of bound merchants, with a keyword search box,
 * audit-status tabs, and reusable card rows for stores and orders. The screen keeps no state of
 * its own. It collects the screen model's StateFlows, and each user action (typing, tab tap,
 * retry, load more) calls back into the model, whose updated flows drive recomposition. When the
 * model raises `expired`, the screen swaps itself for the provider login screen. Tapping a
 * merchant card pushes the detail screen for that merchant's id.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.api.model.GroupBuyProviderMerchant
import com.telravo.app.api.model.GroupBuyProviderOrder
import com.telravo.app.api.model.GroupBuyProviderStore
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill
import com.telravo.app.features.groupbuy.merchant.gbMerchantCents

/**
 * Voyager screen with no constructor arguments, so every instance starts from a fresh model.
 */
class GroupBuyProviderMerchantsScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen's lifetime on the navigator stack, so
        // recomposition does not restart loading or drop the list.
        val model = rememberScreenModel { GroupBuyProviderMerchantsScreenModel() }
        val loading by model.loading.collectAsState()
        val list by model.list.collectAsState()
        val total by model.total.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val keyword by model.keyword.collectAsState()
        val auditFilter by model.auditFilter.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()

        // Keyed on `expired`, so the effect runs again only when the flag changes. Using replace
        // instead of push removes this screen from the stack, so back cannot return to a session
        // that has expired.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen())
        }

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "我的商家", onBack = { AppNavigator.pop() })
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                MerchantField(
                    value = keyword,
                    onValueChange = model::onKeywordChange,
                    placeholder = "搜索商家名称 / 手机号",
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A tab is selected when its status equals the current filter. The null entry
                // therefore matches "all", and weight(1f) splits the row into four equal-width
                // tabs.
                AUDIT_FILTERS.forEach { (label, status) ->
                    GbProviderTab(text = label, selected = auditFilter == status, onClick = { model.setAuditFilter(status) }, modifier = Modifier.weight(1f))
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The full-page loader appears only while nothing is loaded yet. During load-more the
            // list stays on screen and only the button text changes.
            if (loading && list.isEmpty()) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The error line and any merchants already loaded can show together. Retry
                    // calls refresh rather than loadMore.
                    if (error.isNotBlank()) {
                        MerchantErrorLine(text = error)
                        MerchantPrimaryButton(text = "重试", onClick = { model.refresh() })
                    }
                    // The empty hint is skipped when there is an error, so a failed fetch is not
                    // shown as "no merchants". Because of the branch above, it also never appears
                    // during the first load.
                    if (list.isEmpty() && error.isBlank()) {
                        GbProviderEmpty("还没有绑定的商家。用邀请码或代商家提交入驻来拓展第一家。")
                    }
                    list.forEach { m ->
                        MerchantRow(merchant = m, onClick = { AppNavigator.push(GroupBuyProviderMerchantDetailScreen(merchantId = m.id)) })
                    }
                    if (list.isNotEmpty()) {
                        // `total` comes from the model, not from list.size. For example, total 25
                        // with hasMore true reads "共 25 家，上拉加载更多", and with hasMore false it reads
                        // only "共 25 家".
                        val moreHint = "共 $total 家" + if (hasMore) "，上拉加载更多" else ""
                        Text(text = moreHint, color = GroupBuyColors.hintText, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp))
                        if (hasMore) {
                            // The button is disabled while loading, so repeated taps cannot start
                            // overlapping loadMore calls.
                            MerchantPrimaryButton(text = if (loading) "加载中…" else "加载更多", enabled = !loading, onClick = { model.loadMore() })
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }
}

/** Audit filter options: label to audit status code (null means all). */
private val AUDIT_FILTERS: List<Pair<String, Int?>> = listOf(
    "全部" to null,
    "已通过" to 30,
    "审核中" to 10,
    "已驳回" to 20
)

/**
 * Tappable merchant card: name and audit pill, then region, then store count and accumulated
 * commission.
 */
@Composable
private fun MerchantRow(merchant: GroupBuyProviderMerchant, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .groupBuyClickable(onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank name falls back to the merchant number, so merchantNo 1001 shows "商家 #1001".
            Text(
                text = merchant.merchantName.ifBlank { "商家 #${merchant.merchantNo}" },
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // The pill's text and color both come from the same auditStatus through two separate
            // mapping functions.
            GbMerchantStatusPill(
                text = gbProviderMerchantAuditText(merchant.auditStatus),
                color = gbProviderMerchantAuditColor(merchant.auditStatus)
            )
        }
        // Blank parts are dropped before joining, so no stray spaces appear. For example, "",
        // "杭州", "西湖区" gives "杭州 西湖区", and all three blank shows "—".
        val area = listOf(merchant.province, merchant.city, merchant.district)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        Text(text = area.ifBlank { "—" }, color = GroupBuyColors.subText, fontSize = 12.sp)
        Text(
            text = "${merchant.storeCount} 家门店 · 累计佣金 ${gbMerchantCents(merchant.commissionCents)}",
            color = GroupBuyColors.hintText,
            fontSize = 12.sp
        )
    }
}

/**
 * Internal store card with no click handling; it shows the name, an open/closed label and the
 * address.
 */
@Composable
internal fun StoreRow(store: GroupBuyProviderStore) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = store.name.ifBlank { "门店" },
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            // Business status 1 means the store is open
            Text(
                text = if (store.businessStatus == 1) "营业中" else "已停业",
                color = if (store.businessStatus == 1) Color(0xFF16A34A) else GroupBuyColors.hintText,
                fontSize = 11.sp
            )
        }
        // Joined the same way as the merchant region but with no fallback, so if all three parts
        // are blank the Text renders empty.
        val address = listOf(store.city, store.district, store.address)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        Text(text = address, color = GroupBuyColors.hintText, fontSize = 11.sp)
    }
}

/**
 * Public order card with no click handling, shared beyond this file.
 */
@Composable
fun OrderRow(order: GroupBuyProviderOrder) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Title falls back from merchantName to storeName and then to "订单", so a card never
            // has an empty title.
            Text(
                text = order.merchantName.ifBlank { order.storeName.ifBlank { "订单" } },
                color = GroupBuyColors.titleText,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = gbProviderOrderStatusText(order.status),
                color = GroupBuyColors.subText,
                fontSize = 11.sp
            )
        }
        // The amount is formatted from cents by gbMerchantCents and followed by the order number.
        Text(
            text = "${gbMerchantCents(order.payAmountCents)} · ${order.orderNo}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
        // createTime is passed through gbProviderTimeText rather than shown raw.
        Text(
            text = gbProviderTimeText(order.createTime),
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
    }
}
