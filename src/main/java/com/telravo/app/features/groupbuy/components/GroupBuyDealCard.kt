/*
 * Group-buy deals render here in two layouts built from the same deal item: a tall grid card with
 * a 3:4 cover and a compact list row with a 96dp square cover. Both layouts stack the cover the
 * same way: placeholder first, network image over it, a dimming overlay with the sold-out label
 * when `hasStock` is false, and (in the card only) a distance badge. Both show a title that falls
 * back to a default text when blank. Both end with a price row of sale price, a struck-through
 * original price only when it is higher, and a right-aligned sold count.
 */
package com.telravo.app.features.groupbuy.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.features.groupbuy.groupBuyDistanceLabel
import com.telravo.app.features.groupbuy.groupBuySoldLabel
import com.telravo.app.features.groupbuy.groupBuyYuan
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Location

/**
 * Grid card; the cover height follows the width given by the parent.
 */
@Composable
fun GroupBuyDealCard(
    item: GroupBuyDealCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background and border so both follow the rounded shape. The click modifier
    // comes last, so the whole clipped card responds.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(groupBuyCardShape)
            .background(GroupBuyColors.cardBg)
            .border(0.5.dp, GroupBuyColors.divider, groupBuyCardShape)
            .groupBuyClickable(onClick),
    ) {
        // With aspectRatio 3/4 the height is 4/3 of the width, e.g. 150dp wide gives 200dp tall.
        // Only the top corners are rounded so the cover meets the text area flush.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f)
                .clip(
                    RoundedCornerShape(
                        topStart = 12.dp,
                        topEnd = 12.dp,
                        bottomStart = 0.dp,
                        bottomEnd = 0.dp,
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Box children draw in order, so the placeholder shows through wherever the image has
            // not drawn.
            GroupBuyCoverPlaceholder(Modifier.fillMaxSize(), iconSize = 30.dp)
            AsyncImage(
                model = item.cover,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The 0.42 alpha black layer dims the image but keeps it visible under the label.
            if (!item.hasStock) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.42f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "已售罄",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            // The badge is drawn after the overlay, so it stays on top even for sold-out deals. It
            // is skipped entirely when the label comes back blank.
            val distanceLabel = groupBuyDistanceLabel(item.distanceM)
            if (distanceLabel.isNotBlank()) {
                // Modifier order matters here: the first padding offsets the badge 8dp from the
                // bottom-left corner. The background then fills only the remaining area, and the
                // inner 2dp padding sits inside that background.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .background(
                            Color.Black.copy(alpha = 0.42f),
                            RoundedCornerShape(3.dp),
                        )
                        .padding(horizontal = 2.dp, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.Location,
                        contentDescription = null,
                        modifier = Modifier.size(8.dp),
                        tint = Color.White,
                    )
                    // A 1dp gap keeps the 8dp icon tight against the small 10sp text.
                    Spacer(Modifier.width(1.dp))
                    Text(
                        text = distanceLabel,
                        color = Color.White,
                        fontSize = 10.sp,
                        lineHeight = 10.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        Column(
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 6.dp,
            ),
        ) {
            // A blank or whitespace-only title is replaced, so the card never shows an empty title
            // line.
            val title = item.title.takeIf { it.isNotBlank() } ?: "团购套餐"
            Text(
                text = title,
                color = GroupBuyColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(4.dp))
            // Bottom alignment lines up the smaller struck price and sold text with the baseline
            // area of the larger sale price.
            Row(verticalAlignment = Alignment.Bottom) {
                GroupBuyPriceText(
                    item.salePriceCents,
                    symbolSize = 11,
                    numberSize = 19,
                )
                Spacer(Modifier.width(5.dp))
                // The original price shows only when strictly higher. For example, original 3000
                // and sale 2000 shows it, while equal values hide it, so no discount is implied
                // when none exists.
                if (item.originalPriceCents > item.salePriceCents) {
                    Text(
                        text = "¥${groupBuyYuan(item.originalPriceCents)}",
                        color = GroupBuyColors.hintText,
                        fontSize = 10.sp,
                        textDecoration = TextDecoration.LineThrough,
                        maxLines = 1,
                    )
                }
                // The weighted spacer takes all leftover width, pushing the sold count to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    text = groupBuySoldLabel(item.soldCount),
                    color = GroupBuyColors.hintText,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * List row variant: a fixed 96dp square cover on the left and text on the right. Unlike the grid
 * card it has no border.
 */
@Composable
fun GroupBuyDealRow(
    item: GroupBuyDealCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding is applied after the click modifier, so the 10dp inset area is clickable too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(groupBuyCardShape)
            .background(GroupBuyColors.cardBg)
            .groupBuyClickable(onClick)
            .padding(10.dp),
    ) {
        // The fixed 96dp size matches the minimum height of the text column. The cover and the
        // text block therefore start and end on the same lines.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            GroupBuyCoverPlaceholder(Modifier.fillMaxSize(), iconSize = 24.dp)
            AsyncImage(
                model = item.cover,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Same sold-out overlay as the grid card, with a smaller label to fit the 96dp cover.
            if (!item.hasStock) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.42f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "已售罄",
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text take all width left after the cover and gap. heightIn(min =
        // 96.dp) keeps the column at least as tall as the image.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 96.dp),
        ) {
            val title = item.title.takeIf { it.isNotBlank() } ?: "团购套餐"
            Text(
                text = title,
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 19.sp,
            )
            // Inside the 96dp-minimum column, this weighted spacer absorbs the free height. That
            // pins the price row to the bottom, level with the cover's bottom edge, whether the
            // title takes one line or two.
            Spacer(Modifier.weight(1f))
            Row(verticalAlignment = Alignment.Bottom) {
                GroupBuyPriceText(
                    item.salePriceCents,
                    symbolSize = 10,
                    numberSize = 17,
                )
                Spacer(Modifier.width(5.dp))
                // Same rule as the grid card: a struck-through original price appears only above
                // the sale price.
                if (item.originalPriceCents > item.salePriceCents) {
                    Text(
                        text = "¥${groupBuyYuan(item.originalPriceCents)}",
                        color = GroupBuyColors.hintText,
                        fontSize = 10.sp,
                        textDecoration = TextDecoration.LineThrough,
                    )
                }
                // Pushes the sold count to the right edge of the text column.
                Spacer(Modifier.weight(1f))
                Text(
                    text = groupBuySoldLabel(item.soldCount),
                    color = GroupBuyColors.hintText,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
