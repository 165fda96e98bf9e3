package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyCardShape
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.gallery

// Status filter labels paired with the deal status code (null = all)
private val DEAL_STATUS_FILTERS: List<Pair<String, Int?>> = listOf(
    "全部" to null,
    "草稿" to 0, "待审核" to 10, "驳回" to 20, "已上架" to 30, "已下架" to 40, "强制下架" to 50
)

/**
 * Every action on the card is disabled while acting is true, so only one request runs at a time
 * for the card.
 */
@Composable
private fun DealCard(
    deal: GroupBuyMerchantDeal,
    acting: Boolean,
    onEdit: () -> Unit,
    onSku: () -> Unit,
    onOnShelf: () -> Unit,
    onOffShelf: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        Modifier.fillMaxWidth().background(GroupBuyColors.cardBg, groupBuyCardShape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row {
            Box(
                Modifier.size(78.dp).background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A blank cover URL shows the gallery placeholder icon instead of loading an
                // image.
                if (deal.coverUrl.isNotBlank()) {
                    AsyncImage(model = deal.coverUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Iconsax.Outline.gallery, null, modifier = Modifier.size(26.dp), tint = GroupBuyColors.hintText)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (deal.title.isBlank()) "未命名套餐" else deal.title, Modifier.weight(1f),
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        color = GroupBuyColors.titleText, maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(6.dp))
                    GbMerchantStatusPill(gbMerchantDealStatusText(deal.status), gbMerchantDealStatusColor(deal.status))
                }
                // If the subtitle is blank, the deal number is shown instead. Blank parts are
                // dropped before joining, so no stray " · " appears. If both parts are blank, the
                // line is empty.
                Text(
                    listOf(gbMerchantDealTypeText(deal.dealType), if (deal.subtitle.isBlank()) deal.dealNo else deal.subtitle)
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    fontSize = 11.sp, color = GroupBuyColors.hintText, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(gbMerchantCents(deal.salePriceCents), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = GroupBuyColors.accent)
                    // The struck-through original price appears only when it is strictly above the
                    // sale price. An equal or lower value is hidden.
                    if (deal.originalPriceCents > deal.salePriceCents) {
                        Spacer(Modifier.width(6.dp))
                        Text(gbMerchantCents(deal.originalPriceCents), fontSize = 11.sp, color = GroupBuyColors.hintText, textDecoration = TextDecoration.LineThrough)
                    }
                    Spacer(Modifier.weight(1f))
                    Text("库存 ${deal.stockAvailable} / 总 ${deal.stockTotal}", fontSize = 11.sp, color = GroupBuyColors.subText)
                }
                Text("已售 ${deal.soldCount} · 核销 ${deal.verifyCount}", fontSize = 11.sp, color = GroupBuyColors.hintText)
            }
        }

        // The reject reason appears only while status is 20, the rejected code in
        // DEAL_STATUS_FILTERS. A reason left on a deal in any other status stays hidden.
        if (!deal.rejectReason.isBlank() && deal.status == 20) {
            Text(
                "驳回原因：${deal.rejectReason}",
                fontSize = 11.sp, color = GroupBuyColors.accent, lineHeight = 16.sp,
                modifier = Modifier.fillMaxWidth()
                    .background(GroupBuyColors.accentSoft, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 7.dp)
            )
        }
        // 50 is the forced-off-shelf code. This note is shown on top of whatever actions the can*
        // flags still allow.
        if (deal.status == 50) {
            Text("该商品已被平台强制下架，请联系平台客服处理。", fontSize = 11.sp, color = GroupBuyColors.accent)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // Editing is hidden for locked deals, but the stock/price action below is always
            // shown.
            if (!deal.isLocked) {
                DealActionText("编辑", enabled = !acting, onClick = onEdit)
            }
            DealActionText("库存 / 价格", enabled = !acting, onClick = onSku)
            if (deal.canOnShelf) DealActionText("上架", enabled = !acting, onClick = onOnShelf)
            if (deal.canOffShelf) DealActionText("下架", enabled = !acting, onClick = onOffShelf)
            if (deal.canDelete) DealActionText("删除", enabled = !acting, onClick = onDelete, danger = true)
        }
    }
}

@Composable
private fun DealActionText(text: String, enabled: Boolean, danger: Boolean = false, onClick: () -> Unit) {
    Text(
        text, fontSize = 12.sp,
        color = when {
            // The disabled colour is checked before danger, so the delete action loses its accent
            // colour while another action runs.
            !enabled -> GroupBuyColors.hintText
            danger -> GroupBuyColors.accent
            else -> GroupBuyColors.titleText
        },
        modifier = Modifier
            .background(GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
            .then(if (enabled) Modifier.groupBuyClickable(onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/**
 * These are the actions that need a confirmation dialog. Editing and stock changes open directly.
 */
private enum class DealActionType { ON_SHELF, OFF_SHELF, DELETE }
private data class DealAction(val type: DealActionType, val deal: GroupBuyMerchantDeal)

@Composable
private fun DealActionDialog(action: DealAction, loading: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val (title, hint) = when (action.type) {
        DealActionType.ON_SHELF -> "商品上架" to "上架后顾客可在团购频道购买。"
        DealActionType.OFF_SHELF -> "商品下架" to "下架后已售出的券仍可核销，新用户不可购买。"
        DealActionType.DELETE -> "删除商品" to "仅草稿/驳回商品可删除，删除后不可恢复。"
    }
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !loading) {
                Text(
                    if (loading) "处理中…" else "确认",
                    color = if (action.type == DealActionType.DELETE) GroupBuyColors.accent else GroupBuyColors.titleText
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) { Text("取消") }
        },
        title = { Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Text(
                (if (action.type == DealActionType.DELETE) "" else "「${action.deal.title}」\n") + hint,
                fontSize = 14.sp, color = GroupBuyColors.subText, lineHeight = 20.sp
            )
        }
    )
}
