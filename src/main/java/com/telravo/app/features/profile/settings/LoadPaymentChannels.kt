/*
 * Fetches the payment channel configuration into Compose state in two variants: one fetches
 * unconditionally, the other only while the sheet flag is true. On any exception both keep the
 * previous value.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.PaymentChannelsConfig

internal suspend fun loadPaymentChannels(channelsConfig: MutableState<PaymentChannelsConfig>) {
    try {
        channelsConfig.value = AppConfigApi.getPaymentChannels(false)
    } catch (_: Exception) {
        // 兜底：API 失败时保留原配置
    }
}

// 渠道配置加载逻辑（仅在弹窗显示时加载）
internal suspend fun loadPaymentChannels(
    showSheet: MutableState<Boolean>,
    channelsConfig: MutableState<PaymentChannelsConfig?>
) {
    // The flag is read once, at call time; if the sheet opens later, the function must be called
    // again.
    if (showSheet.value) {
        try {
            channelsConfig.value = AppConfigApi.getPaymentChannels(false)
        } catch (_: Exception) { }
    }
}
