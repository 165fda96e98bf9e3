package com.telravo.app.features.merchant.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.api.model.MerchantGoods
import com.telravo.app.features.merchant.merchantGoodsStatusText
import com.telravo.app.features.shop.ShopTradeButton
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.shopSoldLabel
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.ShopColors

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.PlayCircle

@Composable
private fun ListFooter(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        color    = ShopColors.hintText,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * One row of the merchant goods list. While busy is true every action button is disabled, so a
 * second action cannot start before the current one finishes.
 */
@Composable
private fun MerchantGoodsCard(
    goods: MerchantGoods,
    busy: Boolean,
    onEdit: () -> Unit,
    onToggleStatus: () -> Unit,
    onAskDelete: () -> Unit,
    onOpenCards: () -> Unit,
) {
    ShopTradeCard {
        Row(
            modifier              = Modifier.fillMaxWidth(),
        ) {
            // The fixed 72dp tile keeps its tagBg background when the cover is blank or fails to
            // load, so rows stay the same height.
            Box(
                modifier         = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ShopColors.tagBg),
                contentAlignment = Alignment.Center,
            ) {
                // The image is drawn even for a blank cover. The icon below is declared after it,
                // so it paints on top, centred in the tile.
                AsyncImage(
                    model              = goods.cover,
                    contentDescription = null,
                    modifier           = Modifier.fillMaxSize(),
                    contentScale       = ContentScale.Crop,
                )
                // Video-only goods without a cover get a play icon placeholder
                if (goods.cover.isBlank() && goods.videoUrl.isNotBlank()) {
                    Icon(
                        Iconsax.Outline.PlayCircle,
                        contentDescription = "视频商品",
                        modifier           = Modifier.size(24.dp),
                        tint               = ShopColors.hintText,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))

            Column(
                modifier            = Modifier.weight(1f),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    // A blank title falls back to a placeholder so the row never shows an empty
                    // heading.
                    Text(
                        text       = goods.title.ifBlank { "未命名商品" },
                        modifier   = Modifier.weight(1f),
                        color      = ShopColors.titleText,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 19.sp,
                        maxLines   = 2,
                        overflow   = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text       = merchantGoodsStatusText(goods.status),
                        color      = if (goods.isOnSale) ShopColors.accent else ShopColors.hintText,
                        fontSize   = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                if (goods.subtitle.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text     = goods.subtitle,
                        color    = ShopColors.hintText,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With no SKUs there is no price to show, so a notice replaces the price. The
                    // "¥" prefix is added here because priceRangeText returns only the amounts.
                    Text(
                        text       = if (goods.skuCount <= 0) "无可用规格" else "¥" + priceRangeText(goods),
                        color      = ShopColors.titleText,
                        fontSize   = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text     = shopSoldLabel(goods.soldCount),
                        color    = ShopColors.hintText,
                        fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = buildString {
                        // The full-width space (U+3000) separates the fields. Stock is listed only
                        // for physical goods; virtual goods show their card pool in the block
                        // below instead.
                        append(if (goods.isVirtual) "虚拟" else "实物")
                        append("　规格 ").append(goods.skuCount)
                        if (goods.isMultiSpec) append("（多规格）")
                        if (!goods.isVirtual) append("　库存 ").append(goods.totalStock)
                    },
                    color    = ShopColors.hintText,
                    fontSize = 11.sp,
                )
            }
        }

        if (goods.isVirtual) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ShopColors.tagBg, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "卡池　未用 ${goods.cardUnused}　已用 ${goods.cardUsed}　作废 ${goods.cardInvalid}",
                    modifier = Modifier.weight(1f),
                    color = ShopColors.subText,
                    fontSize = 12.sp,
                )
                // Only on-sale virtual goods with no unused cards get the warning. Off-sale goods
                // with an empty pool show just the counts.
                if (goods.isOnSale && goods.cardUnused <= 0L) {
                    Text(
                        text = "无可用卡密",
                        color = ShopColors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        Row(
            modifier              = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Card management exists only for virtual goods. The weighted spacer keeps the other
            // buttons right-aligned whether or not this one is shown.
            if (goods.isVirtual) {
                ShopTradeButton(
                    text      = "管理卡密",
                    onClick   = onOpenCards,
                    primary   = true,
                    enabled   = !busy,
                )
            }
            Spacer(Modifier.weight(1f))
            ShopTradeButton(text = "编辑", onClick = onEdit, enabled = !busy)
            Spacer(Modifier.width(8.dp))
            // The busy label takes precedence over the sale state. The button is highlighted only
            // when it offers to put the goods on sale and nothing is pending.
            ShopTradeButton(
                text      = if (busy) "处理中…" else if (goods.isOnSale) "下架" else "上架",
                onClick   = onToggleStatus,
                primary   = !busy && !goods.isOnSale,
                enabled   = !busy,
            )
            Spacer(Modifier.width(8.dp))
            ShopTradeButton(text = "删除", onClick = onAskDelete, enabled = !busy)
        }
    }
}

/**
 * Returns the minimum price alone unless hasPriceRange is set. In that case it returns "min ~
 * max", both formatted by shopYuan from cents.
 */
private fun priceRangeText(goods: MerchantGoods): String {
    val low = shopYuan(goods.minPriceCents)
    if (!goods.hasPriceRange) return low
    return low + " ~ " + shopYuan(goods.maxPriceCents)
}
