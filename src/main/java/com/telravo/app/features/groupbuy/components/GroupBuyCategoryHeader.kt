/*
 * Draws the top header of a group-buy category screen: a full-width column with rounded bottom
 * corners on the card background color, holding a gradient block with the title row and then a
 * panel supplied by the caller. The gradient block paints the category gradient through the
 * modifier built from the paint. It then adds a vertical fade to the card color across its bottom
 * padding, so the gradient blends into the panel below. The title row takes its text and icon
 * color from the same paint and passes back, search and rank taps to the caller's lambdas. Nothing
 * is stored; each composition draws from the arguments alone.
 */
package com.telravo.app.features.groupbuy.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.Cup
import io.github.rabehx.iconsax.outline.SearchNormal1

private val HeaderTitleRowHeight = 48.dp
private val HeaderSearchHeight = 36.dp
private val HeaderRankWidth = 40.dp
private val HeaderGradientBottomPadding = 32.dp
/**
 * The fade height equals the bottom padding, so the fade covers exactly the padded strip under the
 * title row and the gradient reaches the card color at the block's bottom edge.
 */
private val HeaderGradientFadeHeight = HeaderGradientBottomPadding
private val HeaderBottomRadius = 20.dp
/**
 * Caps the title so a long category name is ellipsized rather than shrinking the weighted search
 * box, which only gets the width left after unweighted children.
 */
private val HeaderTitleMaxWidth = 96.dp

@Composable
fun GroupBuyCategoryHeader(
    title: String,
    paint: CategoryGradientPaint,
    onBack: () -> Unit,
    onSearchClick: () -> Unit,
    onRankClick: () -> Unit,
    modifier: Modifier = Modifier,
    categoryPanel: @Composable () -> Unit = {},
) {
    // The caller's modifier wraps everything, and the clip comes before the background so the card
    // color fills only the rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = HeaderBottomRadius, bottomEnd = HeaderBottomRadius))
            .background(GroupBuyColors.cardBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .categoryGradientBackground(paint)
                // 渐变底部淡出到卡片背景色
                .drawWithCache {
                    // drawWithCache reruns this block only when the size or read state changes, so
                    // the brush is rebuilt on resize, not every frame. The size includes the
                    // bottom padding applied later in the chain. For a block 120dp tall at density
                    // 3, the fade runs from y = 360 - 96 = 264px to 360px.
                    val fadeHeightPx = HeaderGradientFadeHeight.toPx()
                    val brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, GroupBuyColors.cardBg),
                        startY = size.height - fadeHeightPx,
                        endY = size.height,
                    )
                    // Drawn behind the column's content but after the earlier gradient modifier,
                    // so the fade lies over the gradient while the title row stays unfaded.
                    onDrawBehind { drawRect(brush) }
                }
                .padding(bottom = HeaderGradientBottomPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HeaderTitleRow(
                title = title,
                paint = paint,
                onBack = onBack,
                onSearchClick = onSearchClick,
                onRankClick = onRankClick,
            )
        }
        // Placed below the gradient block, inside the rounded clip, on plain card color; the
        // default empty lambda lets the header be used without a panel.
        categoryPanel()
    }
}

@Composable
private fun HeaderTitleRow(
    title: String,
    paint: CategoryGradientPaint,
    onBack: () -> Unit,
    onSearchClick: () -> Unit,
    onRankClick: () -> Unit,
) {
    // This one color tints the back arrow, title and rank icon and label; the search box uses
    // fixed colors because it sits on white.
    val contentColor = categoryGradientContentColor(paint)
    // Status bar padding comes before height, so the row's total height is the inset plus 48dp and
    // the controls stay in a 48dp band below the status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(HeaderTitleRowHeight)
            .padding(start = 4.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 36dp box clipped with an 18dp radius is a circle, and clipping before the click
        // modifier keeps anything it draws inside that circle.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(18.dp))
                .groupBuyClickable(onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft2,
                contentDescription = "返回",
                modifier = Modifier.size(22.dp),
                tint = contentColor,
            )
        }
        Text(
            text = title,
            modifier = Modifier.widthIn(max = HeaderTitleMaxWidth),
            color = contentColor,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the search box whatever width remains after the back button, the capped
        // title, the spacers and the 40dp rank column.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(HeaderSearchHeight)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .groupBuyClickable(onSearchClick)
                .padding(start = 11.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Iconsax.Outline.SearchNormal1,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = GroupBuyColors.hintText,
            )
            Spacer(Modifier.width(6.dp))
            // Takes the remaining width inside the box and ellipsizes, so the divider and the
            // fixed label always stay visible; a title of "水果" gives "搜索水果团购".
            Text(
                text = "搜索${title}团购",
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.subText,
                fontSize = 12.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            // A thin divider at 35% alpha of the hint color separates the hint from the label.
            Box(
                modifier = Modifier
                    .width(0.6.dp)
                    .height(13.dp)
                    .background(GroupBuyColors.hintText.copy(alpha = 0.35f)),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "搜索",
                color = GroupBuyColors.titleText,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(6.dp))
        // Uses the search box height so the rank button and search box line up in the row.
        Column(
            modifier = Modifier
                .width(HeaderRankWidth)
                .height(HeaderSearchHeight)
                .clip(RoundedCornerShape(10.dp))
                .groupBuyClickable(onRankClick),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Iconsax.Outline.Cup,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = contentColor,
            )
            Spacer(Modifier.height(1.dp))
            Text(
                text = "榜单",
                color = contentColor,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
