/*
 * Shared helpers for the shop order screens: a fixed-position RFC3339 parser turns backend
 * timestamps into epoch milliseconds, and shopFormatDateTime converts them back to a UTC+8
 * wall-clock string through inverse calendar arithmetic. Pure text builders cover payment types,
 * shipping deadlines and countdown labels. The composables build on them: ShopTradeCountdown and
 * ShopRefreshOnReturn run only while LocalIsTopScreen reports the page as on top.
 * ShopTradeLoadMoreEffect watches a LazyListState to request the next page, and the remaining
 * composables are the cards, lines, buttons and list placeholders these pages share.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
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

import com.telravo.app.api.model.ShopOrderItem
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Copy

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 订单相关页面的共用组件与时间/文案格式化工具。
 *
 * 后端返回 RFC3339（HH:mm:ss）的时间串与支付方式标识，这里统一处理。
 */


/** RFC3339 → epoch 毫秒，解析失败返回 null */
fun shopRfc3339Millis(raw: String?): Long? {
    // Fields are read by fixed offsets (yyyy-MM-ddTHH:mm:ss), so any input shorter than 19
    // characters after trimming, including null or blank, yields null.
    val t = raw?.trim().orEmpty()
    if (t.length < 19) return null
    val year = t.substring(0, 4).toIntOrNull() ?: return null
    val month = t.substring(5, 7).toIntOrNull() ?: return null
    val day = t.substring(8, 10).toIntOrNull() ?: return null
    val hour = t.substring(11, 13).toIntOrNull() ?: return null
    val minute = t.substring(14, 16).toIntOrNull() ?: return null
    val second = t.substring(17, 19).toIntOrNull() ?: return null
    // Only month, day and hour are range-checked; day is not checked against the month's length.
    if (month !in 1..12 || day !in 1..31 || hour !in 0..23) return null

    // 解析时区偏移（秒），默认按东八区处理
    var idx = 19
    // Fractional seconds are skipped and dropped, so the result has whole-second precision.
    if (idx < t.length && t[idx] == '.') {
        idx++
        while (idx < t.length && t[idx].isDigit()) idx++
    }
    // A missing or unrecognised zone suffix falls back to +08:00. For example, "+0530" (length 5)
    // takes the else branch and is treated as +08:00, not +05:30.
    var offsetSeconds = 8 * 3600
    if (idx < t.length) {
        val zone = t.substring(idx)
        offsetSeconds = when {
            zone.startsWith("Z") || zone.startsWith("z") -> 0
            zone.length >= 6 && (zone[0] == '+' || zone[0] == '-') -> {
                // Hours and minutes sit at fixed offsets 1–2 and 4–5, which matches the "+hh:mm"
                // form.
                val zh = zone.substring(1, 3).toIntOrNull() ?: return null
                val zm = zone.substring(4, 6).toIntOrNull() ?: return null
                val sign = if (zone[0] == '-') -1 else 1
                sign * (zh * 3600 + zm * 60)
            }
            else -> 8 * 3600
        }
    }

    // 用 days_from_civil 算法从 1970-01-01 起算天数
    val y = if (month <= 2) year - 1 else year
    // 400-year eras of 146097 days each. The y - 399 adjustment makes the division round toward
    // negative infinity for years before 0.
    val era = (if (y >= 0) y else y - 399) / 400
    val yoe = (y - era * 400).toLong()
    // Day-of-year counted from March 1, so February's leap day falls at the end of the shifted
    // year. Example: 1970-01-01 gives y=1969, doy=(153*10+2)/5+0=306, doe=369*365+92-3+306=135080,
    // epochDay=4*146097+135080-719468=0.
    val doy = ((153 * (if (month > 2) month - 3 else month + 9) + 2) / 5 + day - 1).toLong()
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    val epochDay = era.toLong() * 146097L + doe - 719468L

    // Local wall-clock seconds minus the zone offset gives UTC epoch seconds. Example: 10:00 at
    // +08:00 becomes 02:00 UTC.
    val epochSeconds =
        epochDay * 86400L + hour * 3600L + minute * 60L + second - offsetSeconds
    return epochSeconds * 1000L
}

/** RFC3339 → 展示用绝对时间（统一按北京时间 UTC+8，不依赖系统 java.time/TimeZone） */
fun shopFormatDateTime(raw: String?): String {
    val value = raw.orEmpty()
    if (value.isBlank()) return ""
    // 按固定 +08:00 偏移换算成北京时间
    val ms = shopRfc3339Millis(value) ?: return value.take(16).replace("T", " ")
    // The result is always shown as UTC+8, whatever offset the input carried. Example:
    // "2024-05-01T02:30:00Z" is displayed as "2024-05-01 10:30".
    val bjSeconds = ms / 1000L + 8L * 3600L
    var days = bjSeconds / 86400L
    var secOfDay = bjSeconds % 86400L
    // Kotlin's / and % truncate toward zero, so times before 1970 give a negative remainder.
    // Borrowing one day keeps secOfDay in [0, 86399].
    if (secOfDay < 0) { days -= 1; secOfDay += 86400L }
    // epoch 天数 → 公历 日期（days_from_civil 的逆运算）
    val (y, m, d) = civilFromDays(days)
    val h = (secOfDay / 3600L).toInt()
    val mi = ((secOfDay % 3600L) / 60L).toInt()
    return "${y}-${pad2(m)}-${pad2(d)} ${pad2(h)}:${pad2(mi)}"
}

/** epoch 天数 → (y, m, d)，civil_from_days 算法 */
private fun civilFromDays(epochDays: Long): Triple<Int, Int, Int> {
    // Shifts the count to start at 0000-03-01, the reference day of the March-based calendar used
    // above.
    val z = epochDays + 719468L
    val era = (if (z >= 0) z else z - 146096L) / 146097L
    val doe = z - era * 146097L                  // [0, 146096]
    // Removes the leap days accumulated within the era so the division by 365 gives the year of
    // the era. Example: days=0 gives doe=135080, yoe=(135080-92+3-0)/365=369, doy=306, mp=10, d=1,
    // m=1.
    val yoe = (doe - doe / 1460L + doe / 36524L - doe / 146096L) / 365L
    val y = yoe + era * 400L
    val doy = doe - (365L * yoe + yoe / 4L - yoe / 100L)   // [0, 365]
    val mp = (5L * doy + 2L) / 153L                        // [0, 11]
    val d = doy - (153L * mp + 2L) / 5L + 1L               // [1, 31]
    val m = if (mp < 10L) mp + 3L else mp - 9L             // [1, 12]
    // January and February belong to the next civil year in the March-based count, so 1969 with
    // m=1 becomes (1970, 1, 1).
    return Triple((if (m <= 2L) y + 1L else y).toInt(), m.toInt(), d.toInt())
}

/**
 * Zero-pads single-digit values to two characters; larger values are returned unchanged.
 */
private fun pad2(v: Int): String = if (v < 10) "0$v" else "$v"

/** 支付方式标识 → 文案 */
fun shopPayTypeText(payType: String): String = when (payType) {
    "balance" -> "余额支付"
    "douyin_app" -> "抖音支付"
    "wechat_app" -> "微信支付"
    "alipay_app" -> "支付宝支付"
    else -> ""
}

/**
 * 发货期限剩余文案。
 * 未设期限（deadlineDays<=0）返回空串；已超时显示超出的分钟/小时，否则显示剩余天/小时。
 */
fun shopShipDeadlineText(deadlineDays: Int, overdue: Boolean, remainSeconds: Long): String {
    // No deadline configured, so callers get an empty string and ShopShipDeadlineLine renders
    // nothing.
    if (deadlineDays <= 0) return ""
    if (overdue) {
        // When overdue, remainSeconds is expected to be negative; negating it gives the time
        // elapsed past the deadline.
        val over = -remainSeconds
        if (over <= 0) return "已超时"
        // Minutes round up, so 90 seconds overdue reads "已超时 2 分钟". From one hour on, whole hours
        // round down, so 7300 seconds reads 2 hours.
        if (over < 3600) return "已超时 ${(over + 59) / 60} 分钟"
        return "已超时 ${over / 3600} 小时"
    }
    // Not flagged overdue but no time left, which shows as about to expire.
    if (remainSeconds <= 0) return "即将超时"
    val day = 86400L
    val days = remainSeconds / day
    val hours = (remainSeconds % day) / 3600
    // Example: 90000 seconds gives days=1 and hours=1, so "剩余 1 天 1 小时". 1800 seconds gives 0 and
    // 0, so the fallback "剩余不足 1 小时".
    return when {
        days > 0 && hours > 0 -> "剩余 $days 天 $hours 小时"
        days > 0 -> "剩余 $days 天"
        hours > 0 -> "剩余 $hours 小时"
        else -> "剩余不足 1 小时"
    }
}

/**
 * 共用发货期限行，本组件只负责渲染。
 * overdue=true → 强调色；否则次级灰字。
 */
@Composable
fun ShopShipDeadlineLine(
    deadlineDays: Int,
    overdue: Boolean,
    remainSeconds: Long,
    modifier: Modifier = Modifier,
) {
    val text = shopShipDeadlineText(deadlineDays, overdue, remainSeconds)
    // Blank text means no deadline, so no Text is emitted and no space is taken.
    if (text.isBlank()) return
    Text(
        text = text,
        color = if (overdue) ShopColors.accent else ShopColors.subText,
        fontSize = 12.sp,
        fontWeight = if (overdue) FontWeight.Medium else FontWeight.Normal,
        modifier = modifier,
    )
}

/**
 * 返回时自动刷新：页面首次露出不触发，
 * 之后每次重新回到栈顶（isTopScreen false→true）时调 [onRefresh]。
 */
@Composable
fun ShopRefreshOnReturn(onRefresh: () -> Unit) {
    val isTop = com.telravo.app.core.util.LocalIsTopScreen.current
    // rememberUpdatedState lets the effect call the latest lambda without restarting when the
    // caller passes a new one.
    val refreshNow = rememberUpdatedState(onRefresh)
    // A counter kept across recompositions records how many times the page has become top.
    val appeared = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(0) }
    // Keyed on isTop, so the effect reruns only when the flag changes. Each false-to-true
    // transition is counted once.
    androidx.compose.runtime.LaunchedEffect(isTop) {
        if (!isTop) return@LaunchedEffect
        appeared.value += 1
        // 首次露出（appeared==1）跳过，否则才是返回场景
        if (appeared.value > 1) refreshNow.value()
    }
}

/**
 * 超时倒计时（小字，到期触发 [onExpire]）。
 * [expireAt] 为 RFC3339；解析失败/为空则不渲染。每秒刷新，到 0 调 onExpire。
 */
@Composable
fun ShopTradeCountdown(
    expireAt: String?,
    onExpire: () -> Unit,
    modifier: Modifier = Modifier,
    prefix: String = "剩余",
    boxed: Boolean = false,
) {
    // Parsed once per expireAt value. A null or unparsable value returns early, so nothing is
    // rendered and onExpire is never called.
    val target = androidx.compose.runtime.remember(expireAt) { shopRfc3339Millis(expireAt) } ?: return
    // 仅当本页在栈顶才运行计时器
    val isTop = com.telravo.app.core.util.LocalIsTopScreen.current
    // Seeded with the current remaining time so the first frame shows a value before the effect's
    // loop has run.
    val remainMs = androidx.compose.runtime.remember(expireAt) {
        androidx.compose.runtime.mutableStateOf(target - com.telravo.app.core.util.currentTimeMillis())
    }
    val onExpireNow = rememberUpdatedState(onExpire)
    // isTop 作 key：被压住时取消倒计时协程、回到栈顶重启；target 变亦重置
    androidx.compose.runtime.LaunchedEffect(target, isTop) {
        // Only the collection side stops here. When isTop turns true again the effect restarts and
        // recomputes from the current clock, so time spent off-top is still counted down.
        if (!isTop) return@LaunchedEffect  // 非栈顶不跑计时，不触发 onExpire，等用户返回时继续
        while (true) {
            // Recomputed from the clock on each tick rather than by subtracting 1000, so delays in
            // delay() do not build up drift.
            val r = target - com.telravo.app.core.util.currentTimeMillis()
            remainMs.value = r
            // onExpire fires once per effect run and the loop ends. If the target has already
            // passed when the effect starts or restarts, it fires right away on that run.
            if (r <= 0L) { onExpireNow.value(); break }
            kotlinx.coroutines.delay(1000)
        }
    }
    val text = "$prefix ${shopCountdownLabel(remainMs.value)}"
    if (boxed) {
        // 浅底圆角框
        Text(
            text = text,
            color = ShopColors.accent,
            fontSize = 11.sp,
            modifier = modifier
                .background(ShopColors.accentSoft, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 3.dp),
        )
    } else {
        Text(text = text, color = ShopColors.accent, fontSize = 12.sp, modifier = modifier)
    }
}

/** 倒计时文案：>=1h 显示 时:分:秒，否则 分:秒 */
private fun shopCountdownLabel(ms: Long): String {
    // Negative remaining time is clamped to zero, so an expired timer reads "00:00".
    val totalSec = (ms / 1000L).coerceAtLeast(0L)
    val h = totalSec / 3600L
    val m = (totalSec % 3600L) / 60L
    val s = totalSec % 60L
    // Example: 3,725,000 ms is 3725 s, which gives "1:02:05"; 65,000 ms gives "01:05". Hours are
    // not padded and are not capped at 24.
    return if (h > 0L) "$h:${pad2(m.toInt())}:${pad2(s.toInt())}" else "${pad2(m.toInt())}:${pad2(s.toInt())}"
}

/** 可横向滚动的顶部 TabBar */
@Composable
fun ShopTradeTabBar(
    tabs: List<ShopTradeTab>,
    current: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The divider at the bottom sits outside the scrolling row, so it spans the full width even
    // when the tabs scroll.
    Column(modifier = modifier.fillMaxWidth().background(ShopColors.cardBg)) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
        ) {
            // tab.key is both compared to current and passed to onSelect, so keys are expected to
            // be unique.
            tabs.forEach { tab ->
                val selected = tab.key == current
                Column(
                    modifier = Modifier
                        .clickableNoRipple { onSelect(tab.key) }
                        .padding(horizontal = 15.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // 选中加粗并显示下划线；下划线固定高度占位，未选中透明
                    Text(
                        text = tab.label,
                        color = if (selected) ShopColors.accent else ShopColors.subText,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The underline is always laid out with the same size and is transparent when
                    // not selected, so every tab keeps the same height and the row does not shift
                    // when the selection changes.
                    Box(
                        modifier = Modifier
                            .width(18.dp)
                            .height(2.dp)
                            .background(
                                if (selected) ShopColors.accent else Color.Transparent,
                                RoundedCornerShape(1.dp),
                            ),
                    )
                }
            }
        }
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
    }
}

/** 列表卡片外壳（卡片底色、圆角、内边距） */
@Composable
fun ShopTradeCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the fill follows shopCardShape's corners. padding comes
    // last, so it insets the content inside the coloured area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shopCardShape)
            .background(ShopColors.cardBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        content = content,
    )
}

/** 文本信息行（左标签 右值），与 ShopTradeCopyLine 同款排版 */
@Composable
fun ShopTradeInfoLine(label: String, value: String, valueColor: Color = ShopColors.titleText, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(text = label, color = ShopColors.hintText, fontSize = 13.sp)
        Spacer(Modifier.width(12.dp))
        // The weight gives the value all width left after the label, so long values wrap inside
        // that column, not under the label.
        Text(text = value, color = valueColor, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}

/** 可复制单行信息（左标签 右值 点击复制 + toast） */
@Composable
fun ShopTradeCopyLine(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = ShopColors.titleText,
    toast: String = "已复制",
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickableNoRipple {
                // The full value is copied even when the displayed text is cut off with an
                // ellipsis.
                com.telravo.app.core.util.PlatformClipboard.copy(value)
                com.telravo.app.core.ui.AppToast.show(toast)
            }
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = ShopColors.hintText, fontSize = 13.sp)
        Spacer(Modifier.width(12.dp))
        Text(
            text = value,
            color = valueColor,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.width(6.dp))
        Icon(imageVector = Iconsax.Outline.Copy, contentDescription = "复制", tint = ShopColors.subText, modifier = Modifier.size(14.dp))
    }
}

/**
 * 胶囊操作按钮。
 * filled=false：卡片底色 + 灰字 + 强调色描边（次要操作）
 * filled=true ：强调色实心 + 白字（主操作）
 */
@Composable
fun ShopTradeButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, filled: Boolean = false, enabled: Boolean = true) {
    // 禁用：实心/描边改用 starEmpty，字用 hintText，点击无反应
    val accent = if (enabled) ShopColors.accent else ShopColors.starEmpty
    // Modifier order matters here. clip and background shape the pill, the border is drawn on the
    // same rounded shape, and padding after the click handler keeps the padded area clickable.
    Box(
        modifier = modifier
            .height(31.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (filled) accent else ShopColors.cardBg)
            .border(1.dp, accent, RoundedCornerShape(16.dp))
            .then(if (enabled) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(horizontal = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = when {
                // The disabled check comes first, so a disabled filled button shows hintText on a
                // starEmpty fill, not white text.
                !enabled -> ShopColors.hintText
                filled -> Color.White
                else -> ShopColors.subText
            },
            fontSize = 13.sp,
        )
    }
}

/**
 * 单个订单商品行（左缩略图 右侧 标题/规格/单价/数量）。
 */
@Composable
fun ShopTradeItemRow(item: ShopOrderItem, modifier: Modifier = Modifier, thumbSize: Int = 56) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The tagBg background shows behind the image while it loads or when goodsCover yields no
        // image.
        Box(
            modifier = Modifier
                .size(thumbSize.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(ShopColors.tagBg),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the square thumbnail and may trim the image edges instead of letterboxing
            // it.
            AsyncImage(model = item.goodsCover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.goodsTitle.ifBlank { "商品" },
                color = ShopColors.titleText,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 18.sp,
            )
            // The spec line and its spacer are omitted when specName is blank, so the price row
            // moves up.
            if (item.specName.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(text = item.specName, color = ShopColors.hintText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Price formatting is delegated to shopYuan and fed the item's priceCents.
                Text(text = "¥${shopYuan(item.priceCents)}", color = ShopColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.weight(1f))
                Text(text = "×${item.quantity}", color = ShopColors.hintText, fontSize = 12.sp)
            }
        }
    }
}

/**
 * 滚底加载更多：监听最后一个可见列表项，接近底部且 hasMore 时调 onLoadMore。
 */
@Composable
fun ShopTradeLoadMoreEffect(
    listState: LazyListState,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
) {
    // All three inputs are wrapped in updated state so the single long-lived collector below
    // always reads current values without restarting.
    val hasMoreState = rememberUpdatedState(hasMore)
    val loadingState = rememberUpdatedState(isLoadingMore)
    val loadMoreState = rememberUpdatedState(onLoadMore)
    // Keyed only on listState, so the collector runs for as long as the same list state is used.
    LaunchedEffect(listState) {
        snapshotFlow {
            // 用 (lastVisibleIndex, totalCount) 组合键既能感知"滚底"又能感知"总数增加"
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // The pair changes when the user scrolls or when a new page raises the total, so the
            // check runs again after each load.
            lastVisibleIndex to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (lastVisibleIndex, totalCount) ->
                if (!hasMoreState.value || loadingState.value) return@collect
                // 滚到倒数第 3 项以内就触发
                if (lastVisibleIndex >= totalCount - 3) loadMoreState.value()
            }
    }
}

/** 列表内的整块加载占位（首屏未返回时） */
@Composable
fun ShopTradeLoadingState() {
    // Fills the width with vertical padding so the spinner sits centred inside a list slot, not
    // across the whole screen.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = ShopColors.accent, strokeWidth = 2.dp)
    }
}

/** 列表内的空态文案 */
@Composable
fun ShopTradeEmptyState(text: String = "暂无回复") {
    // Uses the same padding as the loading placeholder, so switching from loading to empty keeps
    // roughly the same layout height.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        Text(text = text, color = ShopColors.hintText, fontSize = 13.sp)
    }
}

/** 列表底部：正在加载下一页 */
@Composable
fun ShopLoadingMore() {
    // A smaller spinner and a label, laid out side by side and centred as a footer row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = ShopColors.accent, strokeWidth = 1.5.dp)
        Spacer(Modifier.width(8.dp))
        Text(text = "加载中…", color = ShopColors.hintText, fontSize = 12.sp)
    }
}

/** 列表底部：已全部加载 */
@Composable
fun ShopLoadedAllTip() {
    // Fills the width with a centred label and is meant for when no further pages are left.
    Text(
        text = "没有更多了",
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        color = ShopColors.hintText,
        fontSize = 12.sp,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}
