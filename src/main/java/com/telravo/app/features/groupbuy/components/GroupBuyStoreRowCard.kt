/*
 * Draws one store row for the group-buy list. The top part is a tappable main row with the cover,
 * the name and business status, a heart rating with distance, and a category, district or price
 * line. Below it come up to three deal preview rows, plus a "view all" row when the store has more
 * deals than are shown. Store-level taps (the main row and the "view all" row) call onClick, while
 * each preview row sends its own deal to onDealClick. The private StoreDealPreviewRow draws each
 * deal row and shares the padding constants below, so deal rows line up with the main row.
 */
package com.telravo.app.features.groupbuy.components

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.features.groupbuy.groupBuyBusinessStatusText
import com.telravo.app.features.groupbuy.groupBuyDistanceLabel
import com.telravo.app.features.groupbuy.groupBuyRatingText
import com.telravo.app.features.groupbuy.groupBuyYuan

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.filled.heart
import io.github.rabehx.iconsax.outline.arrowRight2
import io.github.rabehx.iconsax.outline.flash

import kotlin.math.roundToInt

/**
 * 门店横向列表行卡：
 * 左侧封面；右侧门店名 + 营业状态、评分 + 距离、品类 + 商圈/人均 + 人群标签；
 * 下方最多 3 条店内团购预览，更多时显示"查看全部"。
 */
private val StoreCoverSize = 64.dp
/**
 * This padding drives the main row, the "view all" row and, through StoreDealRowStart, the left
 * inset of deal rows. Changing it moves all three together.
 */
private val StoreCardPadding = 12.dp
/**
 * Deal rows start at the card padding, so the "团" badge lines up with the left edge of the cover
 * above it.
 */
private val StoreDealRowStart = StoreCardPadding
/**
 * The open-status tag uses this green for its text and the same green at 12% alpha for its
 * background.
 */
private val StoreOpenGreen = Color(0xFF16A34A)
/**
 * This one color is used for filled hearts, the rating number and the "超赞" badge, so they always
 * match.
 */
private val StoreRatingHeart = Color(0xFFFF4D4F)

/**
 * onDealClick defaults to a no-op. Deal preview rows still render and take taps, but do nothing
 * unless the caller passes a handler.
 */
@Composable
fun GroupBuyStoreRowCard(
    store: GroupBuyStore,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onDealClick: (GroupBuyDealCard) -> Unit = {},
) {
    // A store counts as open when either the isOpen flag is set or businessStatus equals 1. Any
    // other status gets its label from groupBuyBusinessStatusText.
    val isOpen = store.isOpen || store.businessStatus == 1
    val statusText = if (isOpen) "营业中" else groupBuyBusinessStatusText(store.businessStatus)
    val distance = groupBuyDistanceLabel(store.distanceM)
    // This picks the first non-blank tag that differs from the status label, so the status is not
    // shown twice. For example, an open store with tags ["", "营业中", "亲子"] gets "亲子". It is null
    // when no tag qualifies, and then no crowd tag is drawn.
    val crowdTag = store.tags.firstOrNull { it.isNotBlank() && it != statusText }
    // 店内显示最多 3 个团购，更多"查看全部"兜底
    val deals = store.deals.take(3)

    // The card is clipped before the background is painted, so the background follows the rounded
    // card shape. The main row's bottom padding shrinks to 2dp when deal previews follow, which
    // keeps them close to the store info.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(groupBuyCardShape)
            .background(GroupBuyColors.cardBg),
    ) {
        // 主行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .groupBuyClickable(onClick)
                .padding(
                    start = StoreCardPadding,
                    end = StoreCardPadding,
                    top = StoreCardPadding,
                    bottom = if (deals.isEmpty()) StoreCardPadding else 2.dp,
                ),
        ) {
            // 左侧封面
            Box(modifier = Modifier.size(StoreCoverSize).clip(RoundedCornerShape(10.dp))) {
                // The placeholder sits under AsyncImage in the Box. It stays visible until the
                // cover image paints over it, for example while loading or when the cover is
                // empty.
                GroupBuyCoverPlaceholder(modifier = Modifier.fillMaxSize(), iconSize = 22.dp)
                AsyncImage(
                    model = store.cover,
                    contentDescription = store.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            Spacer(Modifier.width(10.dp))

            // 中部内容
            Column(modifier = Modifier.weight(1f)) {
                // Row 1: 门店名 + 营业状态
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets a long name ellipsize while the status tag keeps its full
                    // width. A blank name falls back to the default label.
                    Text(
                        text = store.name.ifBlank { "团购门店" },
                        color = GroupBuyColors.titleText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(6.dp))
                    GroupBuyTag(
                        text = statusText,
                        color = if (isOpen) StoreOpenGreen else GroupBuyColors.hintText,
                        background = if (isOpen) StoreOpenGreen.copy(alpha = 0.12f) else GroupBuyColors.tagBg,
                    )
                }

                Spacer(Modifier.height(4.dp))

                // Row 2: 评分心形（评分四舍五入后点亮对应颗数，满分 5 心）+ 距离
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A rating of zero or below skips hearts, score, badge and review count
                    // entirely, and shows "暂无评分" instead.
                    if (store.rating > 0.0) {
                        // The rating is clamped to 0..5 and then rounded to whole hearts. For
                        // example, 4.3 lights 4 hearts, 4.5 lights 5 (ties round up), and 7.2 is
                        // clamped to 5.
                        val filledHearts = store.rating.coerceIn(0.0, 5.0).roundToInt()
                        repeat(5) { index ->
                            Icon(
                                imageVector = Iconsax.Filled.heart,
                                contentDescription = null,
                                tint = if (index < filledHearts) StoreRatingHeart else GroupBuyColors.starEmpty,
                                modifier = Modifier.size(9.dp),
                            )
                            // The gap goes only after hearts 0 to 3, so no trailing space follows
                            // the fifth heart.
                            if (index < 4) Spacer(Modifier.width(1.dp))
                        }
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = groupBuyRatingText(store.rating),
                            color = StoreRatingHeart,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                        // ≥4.5 分 → "超赞"徽标
                        if (store.rating >= 4.5) {
                            Spacer(Modifier.width(3.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(StoreRatingHeart.copy(alpha = 0.1f))
                                    .padding(horizontal = 3.dp, vertical = 1.dp),
                            ) {
                                Text(
                                    text = "超赞",
                                    color = StoreRatingHeart,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                )
                            }
                        }
                        // The review count appears only when positive, so zero reviews adds no
                        // text or spacer.
                        if (store.reviewCount > 0) {
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = "${store.reviewCount}条评价",
                                color = GroupBuyColors.hintText,
                                fontSize = 10.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    } else {
                        Text(
                            text = "暂无评分",
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                    // This weighted spacer pushes the distance to the right edge. The distance
                    // text is left out when groupBuyDistanceLabel returns a blank string.
                    Spacer(Modifier.weight(1f))
                    if (distance.isNotBlank()) {
                        Text(
                            text = distance,
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }

                Spacer(Modifier.height(4.dp))

                // Row 3: 品类标签 + 商圈/地址 + 人均/人群 tag
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The category tag and its trailing spacer are added together, so a blank
                    // category leaves no stray gap.
                    if (store.categoryName.isNotBlank()) {
                        GroupBuyTag(
                            text = store.categoryName,
                            color = GroupBuyColors.accent,
                            background = GroupBuyColors.accentSoft,
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    // 商圈 + 人均拼接，两者都没有时退回地址
                    val tail = buildString {
                        // For example, district "国贸" with avgPriceCents 8800 gives "国贸 · 人均¥"
                        // followed by groupBuyYuan(8800). With only a price set, isNotEmpty() is
                        // false, so no leading separator is added.
                        if (store.district.isNotBlank()) append(store.district)
                        if (store.avgPriceCents > 0) {
                            if (isNotEmpty()) append(" · ")
                            append("人均¥${groupBuyYuan(store.avgPriceCents)}")
                        }
                        // The address is used only when both district and price are missing. A
                        // blank address in that case shows "地址待更新".
                        if (isEmpty()) append(store.address.ifBlank { "地址待更新" })
                    }
                    // The weight lets this text ellipsize, so the crowd tag on its right is not
                    // pushed off the row.
                    Text(
                        text = tail,
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    if (crowdTag != null) {
                        Spacer(Modifier.width(6.dp))
                        GroupBuyTag(text = crowdTag)
                    }
                }
            }
        }

        // 店内团购子卡（每行一个团购）
        if (deals.isNotEmpty()) {
            // Each preview row is its own clickable and passes its own deal to onDealClick.
            // Tapping a deal therefore never fires the store-level onClick.
            deals.forEach { deal ->
                StoreDealPreviewRow(deal = deal, onClick = { onDealClick(deal) })
            }
            // 查看全部 N 个团购（门店团购数多于已展示条数时）
            if (store.dealCount > deals.size) {
                // The "view all" row reuses the store onClick, not onDealClick. For example, with
                // dealCount 7 and three previews shown, it reads "查看全部 7 个团购". When dealCount is 3
                // or less, the spacer below is drawn instead.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .groupBuyClickable(onClick)
                        .padding(
                            start = StoreCardPadding,
                            end = StoreCardPadding,
                            top = 2.dp,
                            bottom = 8.dp,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "查看全部 ${store.dealCount} 个团购",
                        color = GroupBuyColors.subText,
                        fontSize = 11.sp,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        imageVector = Iconsax.Outline.arrowRight2,
                        contentDescription = null,
                        tint = GroupBuyColors.hintText,
                        modifier = Modifier.size(12.dp),
                    )
                }
            } else {
                // Without the "view all" row, this 6dp gap stands in for that row's 8dp bottom
                // padding, so the last preview does not touch the card edge.
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

/**
 * 门店内单个团购预览行：
 * 团标签 · 售价 · 优惠信息 · 团购标题
 */
@Composable
private fun StoreDealPreviewRow(
    deal: GroupBuyDealCard,
    onClick: () -> Unit,
) {
    // displayDiscountText is read once. When it is blank, both the flash icon and the discount
    // text are left out, and the price is followed directly by the subtitle box.
    val discountText = deal.displayDiscountText
    // The end padding is a literal 12dp. It equals StoreCardPadding but is not tied to it, so
    // changing the constant leaves this edge unchanged.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .groupBuyClickable(onClick)
            .padding(start = StoreDealRowStart, end = 12.dp, top = 3.dp, bottom = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 小团购标签
        Box(
            modifier = Modifier
                .size(16.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(GroupBuyColors.accent),
            contentAlignment = Alignment.Center,
        ) {
            // The fixed 16dp box with centered 9sp text keeps the badge square whatever the deal
            // content is.
            Text(
                text = "团",
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
        // The price comes from salePriceCents, with a smaller currency symbol beside larger
        // digits.
        Spacer(Modifier.width(6.dp))
        // 售价
        GroupBuyPriceText(
            priceCents = deal.salePriceCents,
            numberSize = 15,
            symbolSize = 9,
        )
        // 优惠信息（有则显示）
        if (discountText.isNotBlank()) {
            Spacer(Modifier.width(5.dp))
            Icon(
                imageVector = Iconsax.Outline.flash,
                contentDescription = null,
                tint = GroupBuyColors.accent,
                modifier = Modifier.size(11.dp),
            )
            Spacer(Modifier.width(1.dp))
            Text(
                text = discountText,
                color = GroupBuyColors.accent,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
        // The subtitle box takes all remaining width via weight(1f). Its text uses the subtitle
        // first, then the title, then a default label, and ellipsizes on one line.
        Spacer(Modifier.width(6.dp))
        // 团购副标题，缺省时用标题·截断
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(3.dp))
                .background(GroupBuyColors.tagBg)
                .padding(horizontal = 5.dp, vertical = 3.dp),
        ) {
            Text(
                text = deal.subtitle.ifBlank { deal.title }.ifBlank { "到店团购套餐" },
                color = GroupBuyColors.subText,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
