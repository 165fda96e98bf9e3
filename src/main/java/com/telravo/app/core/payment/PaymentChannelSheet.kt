/*
 * Filters the shared payChannels list down to the channels a PaymentChannelsConfig switches on,
 * and draws a bottom sheet where the user picks either account balance or one of those channels.
 * The output of enabledPayChannels is the natural input for the channels parameter. A row shows as
 * selected by comparing selectedKey with each channel key, and the literal "balance" marks the
 * balance row. Every choice runs its callback first and then closes the sheet.
 */
package com.telravo.app.core.payment

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.BottomSheetOption
import com.telravo.app.features.profile.mine.PayChannel
import com.telravo.app.features.profile.mine.payChannels

import org.jetbrains.compose.resources.painterResource

/** 用户启用的收款方式筛选 */
fun enabledPayChannels(config: PaymentChannelsConfig): List<PayChannel> =
    payChannels.filter { ch ->
        when (ch.key) {
            "wechat" -> config.wechatPayEnabled
            "douyin" -> config.douyinPayEnabled
            "alipay" -> config.alipayPayEnabled
            else -> false
        }
    }

/**
 * 全局支付方式选择抽屉。内容为两大区域：
 * 1. 余额支付（若 [balanceAvailable] = true 且提供了 [onSelectBalance]）
 * 2. 三方渠道列表
 */
@Composable
fun PaymentChannelSheet(
    channels: List<PayChannel>,
    selectedKey: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    balanceAvailable: Boolean = false,
    onSelectBalance: (() -> Unit)? = null,
) {
    // The sheet hands its content a dismiss lambda, and every row calls it, so any tap closes the
    // sheet.
    AppBottomSheet(title = "选择支付方式", onDismiss = onDismiss) { dismiss ->
        val hasBalance = balanceAvailable && onSelectBalance != null

        // Balance counts only when the flag and the callback are both set. For example,
        // balanceAvailable=true with onSelectBalance=null and no channels still shows this
        // placeholder.
        if (channels.isEmpty() && !hasBalance) {
            // The placeholder row only dismisses the sheet and calls neither selection callback.
            BottomSheetOption(
                label = "当前暂无可用支付方式",
                selected = false,
                onClick = { dismiss() },
                subtitle = "支付通道正在维护，请稍后再试",
            )
            // Returning from the content lambda skips both sections below.
            return@AppBottomSheet
        }

        // ── 余额支付区 ──
        if (hasBalance) {
            // This row shows as selected only when selectedKey is the literal "balance", so
            // callers must store that key for the balance choice.
            BottomSheetOption(
                label = "余额支付",
                selected = selectedKey == "balance",
                onClick = {
                    onSelectBalance?.invoke()
                    dismiss()
                },
                subtitle = "使用 App 账户余额支付",
                leadingContent = { Icon(Icons.Rounded.AccountBalanceWallet,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)) },
            )
            // The gap is added only when channel rows follow, so no spacer is left trailing under
            // the balance row.
            if (channels.isNotEmpty()) Spacer(Modifier.height(10.dp))
        }

        // ── 三方渠道区 ──
        channels.forEachIndexed { index, channel ->
            if (index > 0) Spacer(Modifier.height(10.dp))
            // A spacer goes before every row except the first, giving 10dp gaps between rows. An
            // Unspecified tint keeps each icon's own colours.
            BottomSheetOption(
                label = channel.label,
                selected = channel.key == selectedKey,
                onClick = {
                    onSelect(channel.key)
                    dismiss()
                },
                leadingContent = {
                    Icon(
                        painter = painterResource(channel.icon),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = Color.Unspecified,
                    )
                },
            )
        }
    }
}
