/*
 * Loads real-name info and payment-channel config into Compose state holders, and can refresh the
 * real-name info alone.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.RealNameApi
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.RealNameInfo
import com.telravo.app.core.config.AppConfig

internal suspend fun loadRealNameState(
    info: MutableState<RealNameInfo?>,
    channelsConfig: MutableState<PaymentChannelsConfig?>,
    isLoading: MutableState<Boolean>,
) {
    try {
        info.value = RealNameApi.getMyRealName(false)
        // Skipped if the real-name fetch throws, which leaves the channel config unchanged.
        channelsConfig.value = AppConfigApi.getPaymentChannels(false)
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [RealNameAuthScreen] " + "加载实名状态/通道配置异常: ${e.message}")
    } finally {
        // Runs on success and failure alike, so the loading flag always clears.
        isLoading.value = false
    }
}

/** 重新拉取实名状态；取不到时保留原值。 */
internal suspend fun reloadInfo(info: MutableState<RealNameInfo>) {
    RealNameApi.getMyRealName(false)?.let { info.value = it }
}
