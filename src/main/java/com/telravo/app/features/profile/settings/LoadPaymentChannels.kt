package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.PaymentChannelsConfig

/**
 * The caller must seed channelsConfig with a usable default, because failures keep it.
 */
internal suspend fun loadPaymentChannels(channelsConfig: MutableState<PaymentChannelsConfig>) {
    try {
        channelsConfig.value = AppConfigApi.getPaymentChannels(false)
    } catch (_: Exception) {
        // 兜底：API 失败时保留原配置
    }
}
