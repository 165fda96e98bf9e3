package com.telravo.app.features.groupbuy

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.barcode
import io.github.rabehx.iconsax.outline.copy
import io.github.rabehx.iconsax.outline.infoCircle

@Composable
private fun VoucherCodeBlock(code: String) {
    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Iconsax.Outline.barcode,
                null,
                Modifier.size(18.dp),
                tint = GroupBuyColors.subText,
            )
            Spacer(Modifier.width(8.dp))
            androidx.compose.material3.Text(
                "券码",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp,
            )
            // Pushes the tag to the far end of the row.
            Spacer(Modifier.weight(1f))
            GroupBuyTag("可复制", null, GroupBuyColors.accent, GroupBuyColors.accentSoft)
        }
        Spacer(Modifier.height(8.dp))
        // 点击整行复制券码
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .groupBuyClickable {
                    // A blank code is neither copied nor toasted.
                    if (code.isNotBlank()) {
                        PlatformClipboard.copy(code)
                        AppToast.show("券码已复制")
                    }
                }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            androidx.compose.material3.Text(
                text = groupBuyGroupedCode(code),
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
            Spacer(Modifier.width(8.dp))
            Icon(
                Iconsax.Outline.copy,
                contentDescription = "复制券码",
                modifier = Modifier.size(18.dp),
                tint = GroupBuyColors.accent,
            )
        }
    }
}

@Composable
private fun VoucherRulesCard(voucher: GroupBuyVoucher) {
    val rulesText = buildList {
        // A start date with no end date yields no validity line.
        if (voucher.validStart.isNotBlank() && voucher.validEnd.isNotBlank()) {
            add("有效期 ${voucher.validStart} 至 ${voucher.validEnd}")
        } else if (voucher.validEnd.isNotBlank()) {
            add("有效期至 ${voucher.validEnd}")
        }
        // Each list is capped at 3 entries, so the card shows at most 7 lines including the
        // validity line.
        voucher.useTimeRules.take(3).forEach { add(it) }
        voucher.purchaseNotice.take(3).forEach { add(it) }
    }

    // The whole card is omitted when there is nothing to list.
    if (rulesText.isEmpty()) return

    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Iconsax.Outline.infoCircle, null, Modifier.size(16.dp), tint = GroupBuyColors.subText)
            Spacer(Modifier.width(6.dp))
            androidx.compose.material3.Text(
                "使用规则",
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = GroupBuyColors.titleText,
            )
        }
        Spacer(Modifier.height(6.dp))
        rulesText.forEach { s ->
            androidx.compose.material3.Text(
                text = "· $s",
                modifier = Modifier.padding(vertical = 2.dp),
                color = GroupBuyColors.subText,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * 二维码过期倒计时：基于 `expireAt`（UNIX 秒）每秒倒数剩余时间。
 */
@Composable
private fun QrExpireHint(expireAt: Long) {
    // An expireAt of zero or below means no expiry is known, so no hint is rendered.
    if (expireAt <= 0) return
    val isTop = LocalIsTopScreen.current
    // expireAt is in seconds; 120 becomes 120000 ms.
    val expireAtMs = remember(expireAt) { expireAt * 1000L }
    // Keyed on expireAt so a new expiry resets the value, and computed up front so the first frame
    // already shows the right text before the effect runs.
    var remainingMs by remember(expireAt) {
        mutableStateOf(expireAtMs - currentTimeMillis())
    }
    // Keyed on isTop so the loop restarts when the screen is on top again.
    LaunchedEffect(expireAtMs, isTop) {
        if (!isTop) return@LaunchedEffect  // 非顶层页面时不计时
        while (true) {
            // Recomputed from the clock each tick instead of subtracting one second, so time spent
            // off-screen and delay drift are both accounted for.
            remainingMs = expireAtMs - currentTimeMillis()
            // Stops ticking once expired; remainingMs may end negative, which switches the text
            // and colour to the expired state.
            if (remainingMs <= 0) break
            kotlinx.coroutines.delay(1_000)
        }
    }
    val text = if (remainingMs > 0) {
        "二维码 ${groupBuyCountdownText(remainingMs)} 后自动刷新"
    } else "二维码已过期，请点击下方按钮刷新"
    androidx.compose.material3.Text(
        text = text,
        color = if (remainingMs > 0) GroupBuyColors.hintText else GroupBuyColors.accent,
        fontSize = 11.sp,
    )
}
