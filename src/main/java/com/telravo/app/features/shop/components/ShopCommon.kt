package com.telravo.app.features.shop.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.shop.shopPriceLabel
import com.telravo.app.features.shop.shopRatingText
import com.telravo.app.features.shop.shopStarCount

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.Refresh
import io.github.rabehx.iconsax.outline.SearchNormal1
import io.github.rabehx.iconsax.outline.ShoppingCart
import io.github.rabehx.iconsax.outline.Star1

// ─────────────────────────────────────────────────────────────
// 商城通用成分：点击修饰、卡片圆角、顶部栏、加载/空态、搜索、价格、
// 购物车按钮、数量步进、星级、未读角标。商家端页面同样使用。
// ─────────────────────────────────────────────────────────────

/** 卡片统一圆角 */
val shopCardShape: RoundedCornerShape = RoundedCornerShape(12.dp)

/** 不显示按下反馈的点击 */
@Composable
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = this.clickable(
    interactionSource = remember { MutableInteractionSource() },
    indication = null,
    onClick = onClick,
)

/** 顶部栏：返回键 / 标题 / 右侧操作（trailing） */
@Composable
fun ShopTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Column(modifier = modifier.fillMaxWidth().background(ShopColors.cardBg)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(48.dp)
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(40.dp).clickableNoRipple(onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.ArrowLeft2,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = ShopColors.titleText,
                )
            }
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = ShopColors.titleText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (trailing != null) trailing() else Spacer(Modifier.width(40.dp))
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
    }
}

/** 顶部栏右侧的刷新按钮 */
@Composable
fun ShopRefreshAction(onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(40.dp).clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Iconsax.Outline.Refresh,
            contentDescription = "刷新",
            modifier = Modifier.size(20.dp),
            tint = ShopColors.titleText,
        )
    }
}

/** 整页加载中 */
@Composable
fun ShopLoading(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = ShopColors.accent,
            strokeWidth = 2.dp,
        )
    }
}

@Composable
fun ShopPageLoading(modifier: Modifier = Modifier) = ShopLoading(modifier)

@Composable
fun ShopFullLoading(modifier: Modifier = Modifier) = ShopLoading(modifier)

/** 列表底部「加载更多」小转圈 */
@Composable
fun ShopLoadMoreLoading(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth().height(44.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = ShopColors.accent,
            strokeWidth = 1.5.dp,
        )
    }
}

/** 空状态 / 错误页：图标 + 文案，actionText 与 onAction 都给时显示按钮 */
@Composable
fun ShopEmptyState(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = ShopColors.starEmpty,
                )
                Spacer(Modifier.height(14.dp))
            }
            Text(text, color = ShopColors.hintText, fontSize = 14.sp, textAlign = TextAlign.Center)
            if (actionText != null && onAction != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = actionText,
                    modifier = Modifier
                        .background(ShopColors.accentSoft, RoundedCornerShape(16.dp))
                        .clickableNoRipple(onAction)
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    color = ShopColors.accent,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/** 可输入的搜索框 */
@Composable
fun ShopSearchField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(36.dp)
            .background(ShopColors.tagBg, RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.SearchNormal1,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ShopColors.hintText,
        )
        Spacer(Modifier.width(6.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) {
                Text(placeholder, color = ShopColors.hintText, fontSize = 13.sp, maxLines = 1)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (value.isNotEmpty()) {
            Text(
                "×",
                color = ShopColors.hintText,
                fontSize = 16.sp,
                modifier = Modifier.clickableNoRipple { onValueChange("") }.padding(start = 6.dp),
            )
        }
    }
}

/** 首页药丸形搜索条：整栏可点，跳搜索页 */
@Composable
fun ShopSearchBar(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(36.dp)
            .background(Color.White, RoundedCornerShape(18.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.SearchNormal1,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ShopColors.hintText,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text,
            color = ShopColors.hintText,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

/** 价格：¥ 小号 + 整数大字 + 小数小号；maxPriceCents 大于 priceCents 时带「起」 */
@Composable
fun ShopPriceText(
    priceCents: Long,
    modifier: Modifier = Modifier,
    maxPriceCents: Long = 0L,
    symbolSize: Int = 11,
    priceSize: Int = 16,
    color: Color = ShopColors.accent,
) {
    val parts = shopPriceParts(priceCents, maxPriceCents)
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        Text("¥", color = color, fontSize = symbolSize.sp, fontWeight = FontWeight.Medium)
        Text(parts.integer, color = color, fontSize = priceSize.sp, fontWeight = FontWeight.Bold)
        Text(parts.fraction, color = color, fontSize = symbolSize.sp, fontWeight = FontWeight.Bold)
        if (parts.suffix.isNotEmpty()) {
            Text(parts.suffix, color = ShopColors.subText, fontSize = symbolSize.sp)
        }
    }
}

/** "12.50 起" → 12 / .50 / 起 */
internal fun shopPriceParts(priceCents: Long, maxPriceCents: Long): ShopPriceParts {
    val label = shopPriceLabel(priceCents, maxPriceCents)
    val number = label.substringBefore(' ')
    val dot = number.indexOf('.')
    return ShopPriceParts(
        integer = if (dot >= 0) number.substring(0, dot) else number,
        fraction = if (dot >= 0) number.substring(dot) else "",
        suffix = label.substringAfter(' ', ""),
    )
}

/** 购物车图标 + 数量角标 */
@Composable
fun ShopCartButton(
    count: Int,
    onClick: () -> Unit,
    tint: Color = ShopColors.titleText,
) {
    Box(
        modifier = Modifier.size(40.dp).clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Iconsax.Outline.ShoppingCart,
            contentDescription = "购物车",
            modifier = Modifier.size(22.dp),
            tint = tint,
        )
        ShopUnreadBadge(count = count.toLong(), modifier = Modifier.align(Alignment.TopEnd))
    }
}

/** 数量步进：1..max，不可用时两侧按钮置灰 */
@Composable
fun ShopQuantityStepper(
    quantity: Int,
    onChange: (Int) -> Unit,
    enabled: Boolean = true,
    max: Int = Int.MAX_VALUE,
) {
    val canMinus = enabled && quantity > 1
    val canPlus = enabled && quantity < max
    Row(
        modifier = Modifier.height(26.dp).background(ShopColors.tagBg, RoundedCornerShape(6.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "−",
            color = if (canMinus) ShopColors.titleText else ShopColors.hintText,
            fontSize = 15.sp,
            modifier = Modifier
                .then(if (canMinus) Modifier.clickableNoRipple { onChange(quantity - 1) } else Modifier)
                .padding(horizontal = 9.dp),
        )
        Text(quantity.toString(), color = ShopColors.titleText, fontSize = 13.sp)
        Text(
            "+",
            color = if (canPlus) ShopColors.titleText else ShopColors.hintText,
            fontSize = 15.sp,
            modifier = Modifier
                .then(if (canPlus) Modifier.clickableNoRipple { onChange(quantity + 1) } else Modifier)
                .padding(horizontal = 9.dp),
        )
    }
}

/** 星级：ratingX10 为评分 ×10；showText 时后跟「4.5」，count > 0 时再跟「(12)」 */
@Composable
fun ShopStarRating(
    ratingX10: Int,
    size: Dp = 12.dp,
    showText: Boolean = true,
    count: Int = 0,
) {
    val stars = shopStarCount(ratingX10)
    Row(verticalAlignment = Alignment.CenterVertically) {
        for (i in 1..5) {
            Icon(
                imageVector = Iconsax.Outline.Star1,
                contentDescription = null,
                modifier = Modifier.size(size),
                tint = if (i <= stars) ShopColors.star else ShopColors.starEmpty,
            )
        }
        if (showText) {
            Spacer(Modifier.width(4.dp))
            Text(shopRatingText(ratingX10), color = ShopColors.star, fontSize = 12.sp)
            if (count > 0) {
                Text(" ($count)", color = ShopColors.hintText, fontSize = 11.sp)
            }
        }
    }
}

/** 未读角标：0 不显示，超过 99 显示 99+ */
@Composable
fun ShopUnreadBadge(count: Long, modifier: Modifier = Modifier) {
    if (count <= 0) return
    Box(
        modifier = modifier
            .height(16.dp)
            .background(ShopColors.accent, RoundedCornerShape(8.dp))
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (count > 99) "99+" else count.toString(),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
