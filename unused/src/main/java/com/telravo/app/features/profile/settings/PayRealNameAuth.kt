// Left out of the build: an uncalled wrapper around a RealNameAuthScreen.startPay that does not exist; the fee is paid inline in RealNameAuthScreen's payment sheet.
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.RealNameInfo
import com.telravo.app.features.profile.mine.PayChannel

/**
 * 实名认证付费：按所选渠道发起支付。
 */
internal suspend fun payRealNameAuth(
    key: String,
    enabledChannels: List<PayChannel>,
    isPaying: MutableState<Boolean>,
    info: MutableState<RealNameInfo?>,
    editingApproved: MutableState<Boolean>,
) {
    // Arguments are reordered for startPay: key moves from first to last.
    RealNameAuthScreen.startPay(enabledChannels, isPaying, info, editingApproved, key)
}
