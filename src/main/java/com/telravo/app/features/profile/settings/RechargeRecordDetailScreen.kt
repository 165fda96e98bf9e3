/*
 * Loads one recharge order by its order number and shows it as a scrollable page of detail cards.
 * Three remembered states drive the page: a loading flag, an error flag and the fetched order. The
 * effect fills these in, and the `when` block picks a spinner, an error view or the cards.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.RechargeOrderItem
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.CardPos
import io.github.rabehx.iconsax.outline.Coin
import io.github.rabehx.iconsax.outline.Information
import io.github.rabehx.iconsax.outline.ReceiptItem
import io.github.rabehx.iconsax.outline.Timer
import io.github.rabehx.iconsax.outline.Wallet

// ═══════════════════════════════════════════════════════════════
//  RechargeRecordDetailScreen — 充值记录详情
//  接 WalletApi.getRechargeOrderDetail(orderNo, false)
// ═══════════════════════════════════════════════════════════════

class RechargeRecordDetailScreen(private val orderNo: String) : Screen {

    @Composable
    override fun Content() {
        // Stays null until a fetch returns data, so the error branch also covers a page with no
        // order.
        var order by remember { mutableStateOf<RechargeOrderItem?>(null) }
        var isLoading by remember { mutableStateOf(true) }
        var loadError by remember { mutableStateOf(false) }

        // Keyed on `orderNo`, so the fetch runs once when the screen enters composition. It runs
        // again only if the key changes.
        LaunchedEffect(orderNo) {
            // Both flags are reset before the call, so a rerun starts from the spinner rather than
            // a stale error.
            isLoading = true
            loadError = false
            val data = WalletApi.getRechargeOrderDetail(orderNo, false)
            // A null result counts as a failure. `order` is left untouched, so any earlier data is
            // kept.
            if (data != null) {
                order = data
            } else {
                loadError = true
            }
            // Cleared only after `order` or `loadError` is set, so the `when` never sees loading
            // done with neither outcome recorded.
            isLoading = false
        }

        Box(
            Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground),
            contentAlignment = Alignment.TopStart
        ) {
            // Branches are checked in order, so the spinner wins while loading even if an older
            // order is held.
            when {
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = Color(0xFF4A8FEF)
                    )
                }
                // 重试：关闭当前页并重新打开本页
                loadError || order == null -> ErrorState { AppNavigator.pop(); AppNavigator.push(RechargeRecordDetailScreen(orderNo)) }
                else -> {
                    // Cannot be null here, because the branch above catches a null order.
                    val data = order!!
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        Arrangement.Top,
                        Alignment.Start
                    ) {
                        // The header, order info and recharge detail cards all read the same
                        // order. The spacers give 20, 12 and 28 dp gaps.
                        DetailHeader(data)
                        Spacer(Modifier.height(20.dp))
                        OrderInfoCard(data)
                        Spacer(Modifier.height(12.dp))
                        RechargeDetailCard(data)
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}

/**
 * 充值记录详情页的组成部分：
 * - 顶部蓝色渐变背景区，含状态文案 + 大号金额
 * - 背景右下角 CardPos 水印图标（白色半透明）
 * - 两个信息卡片：订单信息 / 充值明细
 * - 信息行：图标(16dp) + 标签(72dp) + 值
 */

// ── 颜色常量 ──
// 蓝色渐变
private val DetailBlueGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA))
)

private val StatDivider = Color(0xFFEEF1F5)

// 状态色
private val StatusPaid = Color(0xFF10B981)

private val StatusPending = Color(0xFFF59E0B)

private val StatusCancelled = Color(0xFFEF4444)

private val StatusPaidBg = Color(0xFFECFDF5)

private val StatusPendingBg = Color(0xFFFFFBEB)

private val StatusCancelledBg = Color(0xFFFEF2F2)

/**
 * Unknown status codes are shown as the raw code rather than hidden. The two colour mappings below
 * treat "refunded" the same as "cancelled".
 */
private fun getStatusText(status: String): String = when (status) {
    "paid"      -> "已支付"
    "pending"   -> "待支付"
    "cancelled" -> "已取消"
    "refunded"  -> "已退款"
    else        -> status
}

private fun getStatusColor(status: String): Color = when (status) {
    "paid"      -> StatusPaid
    "pending"   -> StatusPending
    "cancelled" -> StatusCancelled
    "refunded"  -> StatusCancelled
    else        -> SettingsTheme.Text.secondary
}

private fun getStatusBgColor(status: String): Color = when (status) {
    "paid"      -> StatusPaidBg
    "pending"   -> StatusPendingBg
    "cancelled" -> StatusCancelledBg
    "refunded"  -> StatusCancelledBg
    else        -> Color(0xFFF3F4F6)
}

/**
 * A blank method shows a dash, and any other unmapped value is shown verbatim.
 */
private fun getPayMethodText(method: String): String = when (method) {
    "h5"        -> "H5 支付"
    "jsapi"     -> "JSAPI 支付"
    "app"       -> "App 支付"
    "app_store" -> "苹果内购"
    else        -> if (method.isBlank()) "—" else method
}

/**
 * Rounds to whole fen first so binary float error cannot drop a cent, e.g. 0.07 * 100 =
 * 7.000000000000001 rounds to 7 and prints "0.07", and 12.3 gives 1230 and prints "12.30".
 */
private fun formatAmount(amount: Double): String {
    // 先按分四舍五入，避免浮点误差少算一分
    val totalFen = Math.round(amount * 100)
    val yuan = totalFen / 100
    val fen = totalFen % 100
    // Pads fen to two digits: 1205 fen becomes "12.05", not "12.5".
    return "$yuan.${if (fen < 10) "0$fen" else "$fen"}"
}

private fun formatTime(raw: String): String {
    if (raw.isBlank()) return "—"
    return try {
        // Keeps the first 16 characters, which for a "yyyy-MM-dd HH:mm:ss" value drops the
        // seconds. Shorter strings are shown unchanged, and blank ones show a dash.
        if (raw.length >= 16) raw.substring(0, 16) else raw
    } catch (_: Exception) {
        raw
    }
}

// ════════════════════════════════════════════
// 顶部信息区
// ════════════════════════════════════════════

@Composable
internal fun DetailHeader(item: RechargeOrderItem) {
    val status = item.status
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(DetailBlueGradient)
    ) {
        // 右下角大水印（白色半透明）
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 12.dp, y = (-16).dp)
                .size(100.dp),
            contentAlignment = Alignment.Center
        ) {
            // The watermark is declared before the text column, so it draws underneath it. The
            // offset pushes it 12dp right and 16dp up from the bottom-right corner.
            Icon(
                imageVector = Iconsax.Outline.CardPos,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = Color.White.copy(alpha = 0.12f)
            )
        }

        // Status bar padding is applied inside the gradient box, so the gradient also fills the
        // area behind the status bar.
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 32.dp)
        ) {
            // 导航行：返回按钮 + 标题
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.ArrowLeft,
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White
                    )
                }

                Text(
                    text = "充值详情",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )

                // 占位，保持标题居中
                Spacer(Modifier.width(32.dp))
            }

            // The 32dp spacer above matches the 32dp back button, so the weighted title is centred
            // on the full row width and not just the space right of the button.
            Spacer(Modifier.height(24.dp))

            // 状态标签 + 大金额
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 状态标签
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.White.copy(alpha = 0.25f))
                        .padding(horizontal = 10.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = getStatusText(status),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                Spacer(Modifier.height(12.dp))

                // 大金额
                Text(
                    text = "¥${formatAmount(item.amount)}",
                    color = Color.White,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = (-1).sp
                )
            }
        }
    }
}

// ════════════════════════════════════════════
// 订单信息卡片
// ════════════════════════════════════════════

@Composable
private fun OrderInfoCard(item: RechargeOrderItem) {
    SectionCard(title = null) {
        // A blank subject falls back to the default product name, so the row never shows empty.
        InfoRow(Iconsax.Outline.ReceiptItem, Color(0xFF4A8FEF), "商品名称", item.subject.ifBlank { "荟音币充值" })
        InfoDivider()
        InfoRow(Iconsax.Outline.Wallet, Color(0xFF4A8FEF), "支付方式", getPayMethodText(item.payMethod))
        InfoDivider()
        // 状态值用对应状态颜色
        InfoRow(
            vector = Iconsax.Outline.Information,
            iconTint = Color(0xFF6B7280),
            label = "订单状态",
            value = getStatusText(item.status),
            valueColor = getStatusColor(item.status)
        )
        InfoDivider()
        InfoRow(Iconsax.Outline.Timer, Color(0xFF6B7280), "创建时间", formatTime(item.createTime))
        // Each optional row carries its own leading divider inside the condition. This way a
        // hidden row leaves no stray divider and no two dividers end up adjacent.
        if (item.paidAt.isNotBlank()) {
            InfoDivider()
            InfoRow(Iconsax.Outline.Timer, StatusPaid, "支付时间", formatTime(item.paidAt))
        }
        if (item.merchantOrderNo.isNotBlank()) {
            InfoDivider()
            // 订单号使用较小字体
            InfoRow(Iconsax.Outline.ReceiptItem, Color(0xFF6B7280), "商户单号", item.merchantOrderNo, smallValue = true)
        }
        if (item.platformOrderNo.isNotBlank()) {
            InfoDivider()
            InfoRow(Iconsax.Outline.ReceiptItem, Color(0xFF6B7280), "平台单号", item.platformOrderNo, smallValue = true)
        }
    }
}

// ════════════════════════════════════════════
// 充值明细卡片
// ════════════════════════════════════════════

@Composable
private fun RechargeDetailCard(item: RechargeOrderItem) {
    // These rows repeat InfoRow's layout by hand (16dp icon, 10dp gap, 72dp label) so their values
    // line up with the order info card above.
    SectionCard(title = "充值明细") {
        // 统一 16dp 图标宽度对齐
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Iconsax.Outline.Wallet,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF4A8FEF)
            )
            Spacer(Modifier.width(10.dp))
            Text("支付金额", modifier = Modifier.width(72.dp), color = SettingsTheme.Text.tertiary, fontSize = 13.sp)
            Text(
                text = "¥${formatAmount(item.amount)}",
                color = SettingsTheme.Text.title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        InfoDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Iconsax.Outline.Coin,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFF59E0B)
            )
            Spacer(Modifier.width(10.dp))
            Text("获得荟音币", modifier = Modifier.width(72.dp), color = SettingsTheme.Text.tertiary, fontSize = 13.sp)
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // totalCoins is displayed as given and is not recomputed from coins plus
                    // bonusCoins here.
                    Text(
                        text = "${item.totalCoins} 币",
                        color = SettingsTheme.Text.title,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The bonus tag and the "+ bonus" part of the breakdown appear only for a
                    // positive bonusCoins. Zero or negative values show the base coins alone.
                    if (item.bonusCoins > 0) {
                        Spacer(Modifier.width(6.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color(0xFFFEF3C7))
                                .padding(horizontal = 5.dp, vertical = 1.dp)
                        ) {
                            Text(
                                text = "含赠送 ${item.bonusCoins} 币",
                                color = Color(0xFFD97706),
                                fontSize = 10.sp
                            )
                        }
                    }
                }
                Text(
                    text = "基础 ${item.coins} 币${if (item.bonusCoins > 0) " + 赠送 ${item.bonusCoins} 币" else ""}",
                    color = SettingsTheme.Text.tertiary,
                    fontSize = 11.sp
                )
            }
        }
    }
}

// ════════════════════════════════════════════
// 通用组件
// ════════════════════════════════════════════

@Composable
internal fun SectionCard(title: String?, content: @Composable () -> Unit) {
    // The outer 16dp padding comes before shadow and clip, so the margin stays outside the card.
    // The shadow is applied before clip so the rounded clip does not cut it off.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .shadow(elevation = 1.dp, shape = RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
            .clip(RoundedCornerShape(12.dp))
            .background(SettingsTheme.Base.cardBackground)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp)) {
            // A null title skips the heading, its divider and both spacers, so untitled cards
            // start directly with their content.
            if (title != null) {
                Text(title, color = SettingsTheme.Text.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
                // 标题分隔线
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(StatDivider))
                Spacer(Modifier.height(12.dp))
            }
            content()
        }
    }
}

/**
 * 信息行：图标(16dp) + 标签 + 值
 * - 标签固定宽度 72dp
 * - smallValue=true 用于订单号等长文本（顶部对齐、较小字体、不限行数）
 */
@Composable
private fun InfoRow(
    vector: ImageVector,
    iconTint: Color,
    label: String,
    value: String,
    valueColor: Color = SettingsTheme.Text.secondary,
    smallValue: Boolean = false
) {
    // For long values (smallValue) the row aligns to the top, so the icon and label stay level
    // with the first line when the value wraps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = if (smallValue) Alignment.Top else Alignment.CenterVertically
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = iconTint
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            modifier = Modifier.width(72.dp),
            color = SettingsTheme.Text.tertiary,
            fontSize = 13.sp
        )
        // The fixed 72dp label width and the weighted value keep all values starting at the same x
        // across rows. Normal values are capped at two lines, while order numbers are never
        // truncated.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = if (smallValue) 11.sp else 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = if (smallValue) Int.MAX_VALUE else 2
        )
    }
}

@Composable
private fun InfoDivider() {
    // The padding is applied before height and background, so only the 1dp line is coloured and a
    // 4dp transparent gap sits above and below it.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(StatDivider)
    )
}

// ════════════════════════════════════════════
// 错误态
// ════════════════════════════════════════════

@Composable
internal fun ErrorState(onRetry: () -> Unit) {
    // The whole error area is the retry target, with no ripple. The interaction source is
    // remembered so it survives recomposition.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onRetry
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Iconsax.Outline.Information,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = SettingsTheme.Text.tertiary.copy(alpha = 0.5f)
        )
        Spacer(Modifier.height(12.dp))
        Text("加载失败", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            "点击重试",
            color = Color(0xFF4A8FEF),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
