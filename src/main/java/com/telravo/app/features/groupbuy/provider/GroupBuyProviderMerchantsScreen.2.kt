package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyProviderMerchant
import com.telravo.app.api.model.GroupBuyProviderOrder
import com.telravo.app.api.model.GroupBuyProviderStore
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill
import com.telravo.app.features.groupbuy.merchant.gbMerchantCents

/** Audit filter options: label to audit status code (null means all). */
private val AUDIT_FILTERS: List<Pair<String, Int?>> = listOf(
    "全部" to null,
    "已通过" to 30,
    "审核中" to 10,
    "已驳回" to 20
)

/**
 * One tappable card per merchant, showing name, audit status, area and store count with total
 * commission.
 */
@Composable
private fun MerchantRow(merchant: GroupBuyProviderMerchant, onClick: () -> Unit) {
    // Clickable sits before padding, so the whole padded card responds to taps, not just the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .groupBuyClickable(onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank name falls back to the merchant number, so every row stays identifiable.
            Text(
                text = merchant.merchantName.ifBlank { "商家 #${merchant.merchantNo}" },
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // Text and colour both derive from the same audit status, so they always agree for a
            // given code.
            GbMerchantStatusPill(
                text = gbProviderMerchantAuditText(merchant.auditStatus),
                color = gbProviderMerchantAuditColor(merchant.auditStatus)
            )
        }
        // Blank parts are dropped before joining, so a missing province leaves no double space;
        // e.g. "", "A", "B" gives "A B".
        val area = listOf(merchant.province, merchant.city, merchant.district)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // When all three area parts are blank, a dash keeps the line from rendering empty.
        Text(text = area.ifBlank { "—" }, color = GroupBuyColors.subText, fontSize = 12.sp)
        Text(
            text = "${merchant.storeCount} 家门店 · 累计佣金 ${gbMerchantCents(merchant.commissionCents)}",
            color = GroupBuyColors.hintText,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun StoreRow(store: GroupBuyProviderStore) {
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
        // Unlike the merchant area, this has no fallback, so a store with no city, district or
        // address shows an empty line.
        val address = listOf(store.city, store.district, store.address)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        Text(text = address, color = GroupBuyColors.hintText, fontSize = 11.sp)
    }
}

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
            // Falls back from the merchant name to the store name, then to a fixed label, so the
            // title is never blank.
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
        Text(
            text = "${gbMerchantCents(order.payAmountCents)} · ${order.orderNo}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
        Text(
            text = gbProviderTimeText(order.createTime),
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
    }
}
