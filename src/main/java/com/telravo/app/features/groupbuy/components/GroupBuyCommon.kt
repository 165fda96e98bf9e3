/*
 * Shared Jetpack Compose building blocks for the group-buy screens: a top bar, a search pill, a
 * cover placeholder, loading, empty and end-of-list states, a price label, tags and section
 * headers. Each composable is stateless and draws only from its parameters, the GroupBuyColors
 * palette and, in the top bar, the LocalMiniProgramChrome composition local. Taps on every
 * clickable piece go through groupBuyClickable, so the group-buy screens show no ripple or pressed
 * highlight. Price text depends on groupBuyYuan to turn cents into a decimal string, which is then
 * split around its dot.
 */
package com.telravo.app.features.groupbuy.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.groupbuy.groupBuyYuan
import com.telravo.app.features.miniprogram.LocalMiniProgramChrome
import com.telravo.app.features.miniprogram.MiniProgramCapsule

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.Gallery
import io.github.rabehx.iconsax.outline.Refresh
import io.github.rabehx.iconsax.outline.SearchNormal1
import io.github.rabehx.iconsax.outline.Ticket

// ─────────────────────────────────────────────────────────────
// 共享常量与通用成分
//
// 群团购场景中多处需要的小单元：点击修饰、卡片圆角、顶部栏、
// 占位图、空态、加载页尾、搜索框、价格、标签、小节标题等。
// ─────────────────────────────────────────────────────────────

/** 列表卡片统一圆角 */
val GroupBuyCardShape: RoundedCornerShape = RoundedCornerShape(12.dp)
/**
 * Both properties would compile to a JVM getter named getGroupBuyCardShape and clash, so JvmName
 * renames this one; it returns the same instance as GroupBuyCardShape.
 */
@get:JvmName("groupBuyCardShape")
val groupBuyCardShape: RoundedCornerShape get() = GroupBuyCardShape

/** 群团购通用点击修饰：不显示按下反馈 */
@Composable
fun Modifier.groupBuyClickable(onClick: () -> Unit): Modifier = this.clickable(
    interactionSource = remember { MutableInteractionSource() },
    indication = null,
    onClick = onClick,
)

// ─────────────────────────────────────────────
// ❶ 顶部栏：返回左侧 + 标题 + 右侧操作或占位 + 胶囊
// ─────────────────────────────────────────────

/**
 * 群团购顶部栏：返回键（onBack 为空时以 Spacer 占位）/ 标题 / trailing。
 *
 * 未提供 trailing 且不在小程序环境中时，右侧补一个 Spacer 占位；
 * 随后始终放置小程序胶囊。Bar 自身用 statusBarsPadding() 避让状态栏，
 * 主行固定 48dp，底部带一条分隔线。
 */
@Composable
fun GroupBuyTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The background sits on the outer Column, so it also fills the status-bar inset that the
    // inner Row pads away, and it covers the divider row beneath.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // statusBarsPadding comes before height, so the 48dp applies to the content below the
        // inset and the bar's total height is the inset plus 48dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(48.dp)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button is a 40dp tap area around a 22dp icon; without onBack, a 10dp spacer
            // keeps the title off the screen edge.
            if (onBack != null) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .groupBuyClickable(onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.ArrowLeft2,
                        contentDescription = "返回",
                        modifier = Modifier.size(22.dp),
                        tint = GroupBuyColors.titleText,
                    )
                }
            } else {
                Spacer(modifier = Modifier.width(10.dp))
            }
            // weight(1f) makes the title take all free width, which pushes the trailing content
            // and the capsule to the right end; long titles cut off after one line with an
            // ellipsis.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // With no trailing content, a 10dp gap is added only when LocalMiniProgramChrome is
            // null; when it holds a value, the capsule follows the title directly.
            if (trailing != null) {
                trailing()
            } else {
                val chrome = LocalMiniProgramChrome.current
                if (chrome == null) {
                    Spacer(modifier = Modifier.width(10.dp))
                }
            }
            // Called in every case, whatever trailing and onBack are.
            MiniProgramCapsule()
        }
        // A 0.5dp full-width box drawn in the divider colour acts as the bar's bottom rule.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(GroupBuyColors.divider),
        )
    }
}

/**
 * A 36dp tap area around a 20dp refresh icon, in the title colour and with the same ripple-free
 * click.
 */
@Composable
fun GroupBuyRefreshAction(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .groupBuyClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Iconsax.Outline.Refresh,
            contentDescription = "刷新",
            modifier = Modifier.size(20.dp),
            tint = GroupBuyColors.titleText,
        )
    }
}

// ─────────────────────────────────────────────
// ❷ 搜索条：药丸形，整栏可点击
// ─────────────────────────────────────────────

@Composable
fun GroupBuySearchBar(
    hint: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The corner radius of 19dp is half the 38dp height, giving fully round ends. Because
    // background and clickable come before padding, the whole pill, padding included, responds to
    // taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(38.dp)
            .background(GroupBuyColors.searchBg, RoundedCornerShape(19.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon has no content description, so accessibility services read only the hint text.
        Icon(
            imageVector = Iconsax.Outline.SearchNormal1,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = GroupBuyColors.hintText,
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = hint,
            modifier = Modifier.weight(1f),
            color = GroupBuyColors.hintText,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// ─────────────────────────────────────────────
// ❸ 占位图：线性渐变底 + 图标
// ─────────────────────────────────────────────

@Composable
fun GroupBuyCoverPlaceholder(
    modifier: Modifier = Modifier,
    iconSize: Dp = 26.dp,
) {
    // The box has no size of its own beyond its icon, so callers set its size through modifier.
    // Brush.linearGradient with no offsets runs corner to corner from top-left to bottom-right.
    Box(
        modifier = modifier.background(
            Brush.linearGradient(
                listOf(Color(0xFFF8F8FA), Color(0xFFEFEFF3)),
            ),
        ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Iconsax.Outline.Gallery,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = Color(0xFFC5C9D2),
        )
    }
}

// ─────────────────────────────────────────────
// ❹ 状态区：加载、空状态、加载更多页尾
// ─────────────────────────────────────────────

@Composable
fun GroupBuyLoading(modifier: Modifier = Modifier) {
    // Fills all the space it is given and centres a small 28dp spinner, so it suits a full-page
    // loading state.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = GroupBuyColors.accent,
            strokeWidth = 2.dp,
        )
    }
}

/**
 * Footer for a paged list: it draws nothing when the list is empty and otherwise always takes a
 * fixed 44dp row.
 */
@Composable
fun GroupBuyLoadMoreFooter(
    isLoadingMore: Boolean,
    hasMore: Boolean,
    isEmpty: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returning early adds no layout node, so an empty list gets no 44dp blank row under its empty
    // view.
    if (isEmpty) return
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A spinner wins over the end text. For example, isLoadingMore=false with hasMore=true
        // leaves a blank 44dp box, so the list height stays the same until the next page starts
        // loading.
        when {
            isLoadingMore -> CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = GroupBuyColors.accent,
                strokeWidth = 1.5.dp,
            )
            !hasMore -> Text("没有更多了", color = GroupBuyColors.hintText, fontSize = 11.sp)
            else -> Unit
        }
    }
}

/**
 * 空状态 / 错误页。icon 与文案居中、可选小贴士与重试按钮。
 */
@Composable
fun GroupBuyEmptyView(
    message: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = Iconsax.Outline.Ticket,
    hint: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Unlike GroupBuyEmpty it uses fillMaxSize, so it centres itself across the full area it is
    // given.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = Color(0xFFD1D5DB),
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = message,
                color = GroupBuyColors.hintText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // isNullOrBlank hides the hint both when it is null and when it is only whitespace,
            // and the 8dp spacer goes with it.
            if (!hint.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = hint,
                    color = GroupBuyColors.hintText.copy(alpha = 0.75f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }
            // The retry pill appears only when both the label and the callback are given; a label
            // with no callback shows nothing.
            if (actionText != null && onAction != null) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = actionText,
                    modifier = Modifier
                        .background(GroupBuyColors.accentSoft, RoundedCornerShape(16.dp))
                        .groupBuyClickable(onAction)
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    color = GroupBuyColors.accent,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

// ─────────────────────────────────────────────
// ❺ 价格展示：整数大字 + 小数小号，符号较小
// ─────────────────────────────────────────────

@Composable
fun GroupBuyPriceText(
    priceCents: Long,
    modifier: Modifier = Modifier,
    color: Color = GroupBuyColors.accent,
    symbolSize: Int = 11,
    numberSize: Int = 17,
    suffix: String = "",
    trimZeroCents: Boolean = false,
) {
    // Only an exact ".00" ending is dropped: a string of 12.00 becomes 12, while 12.50 stays as it
    // is.
    val yuan = groupBuyYuan(priceCents).let { raw ->
        if (trimZeroCents && raw.endsWith(".00")) raw.removeSuffix(".00") else raw
    }
    // indexOf returns -1 when there is no dot, for example after trimming, which sends rendering
    // to the single-text branch.
    val dotIndex = yuan.indexOf('.')
    // Bottom alignment lines the small ¥ and fraction up with the foot of the larger integer
    // digits.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text("¥", color = color, fontSize = symbolSize.sp, fontWeight = FontWeight.Medium)
        if (dotIndex >= 0) {
            val intPart = yuan.substring(0, dotIndex)
            Text(intPart, color = color, fontSize = numberSize.sp, fontWeight = FontWeight.Bold)
            // The fraction keeps its dot, so 12.50 splits into 12 at numberSize and .50 at
            // symbolSize.
            val frac = yuan.substring(dotIndex)
            Text(
                frac,
                color = color,
                fontSize = symbolSize.sp,
                fontWeight = FontWeight.Bold,
            )
        } else {
            Text(yuan, color = color, fontSize = numberSize.sp, fontWeight = FontWeight.Bold)
        }
        // The suffix uses the sub-text colour at symbol size, with a 1dp bottom nudge to sit level
        // with the digits.
        if (suffix.isNotEmpty()) {
            Text(
                text = suffix,
                modifier = Modifier.padding(start = 2.dp, bottom = 1.dp),
                color = GroupBuyColors.subText,
                fontSize = symbolSize.sp,
            )
        }
    }
}

// ─────────────────────────────────────────────
// ❻ 胶囊标签：浅底小字
// ─────────────────────────────────────────────

@Composable
fun GroupBuyTag(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = GroupBuyColors.subText,
    background: Color = GroupBuyColors.tagBg,
) {
    // Blank text skips the tag entirely, so no empty background pill is drawn.
    if (text.isBlank()) return
    Text(
        text = text,
        modifier = modifier
            .background(background, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 10.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

// ─── 小节标题：主标题 + 可选副标题 + 右侧可选操作文字
@Composable
fun GroupBuySectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    actionText: String = "",
    onAction: (() -> Unit)? = null,
) {
    // The title is never weighted; the flexible space goes to the subtitle or a spacer, which
    // pushes any action text to the right edge.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = title,
            color = GroupBuyColors.titleText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        // A blank subtitle is replaced by a weighted Spacer so the action stays right-aligned
        // either way.
        if (subtitle.isNotBlank()) {
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = subtitle,
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
        // The action needs both non-blank text and a callback. Clickable comes before padding, so
        // the 4dp vertical padding also counts as tap area.
        if (actionText.isNotBlank() && onAction != null) {
            Text(
                text = actionText,
                modifier = Modifier
                    .groupBuyClickable(onAction)
                    .padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
            )
        }
    }
}

/** 列表内的空状态：图标 + 标题，不占满整页，可直接放进 LazyColumn 的 item。 */
@Composable
fun GroupBuyEmpty(icon: ImageVector, title: String, modifier: Modifier = Modifier) {
    // Uses fillMaxWidth with 48dp vertical padding rather than fillMaxSize, so its height comes
    // from its content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = Color(0xFFD1D5DB))
        Spacer(modifier = Modifier.height(12.dp))
        Text(title, color = GroupBuyColors.hintText, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** 列表底部"到底了"提示。 */
@Composable
fun GroupBuyEndReminder(text: String, modifier: Modifier = Modifier) {
    // Same 44dp height and 11sp hint style as the load-more footer's end text, but it always shows
    // the caller's text.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = GroupBuyColors.hintText, fontSize = 11.sp)
    }
}
