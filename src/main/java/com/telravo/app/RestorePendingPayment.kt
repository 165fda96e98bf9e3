/*
 * Clears the stored pay-pending flags on return from a payment flow and logs which scene resumed.
 */
package com.telravo.app

import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger

/**
 * 支付中断检测：若有未完成的支付跳转标志，清除标志位并输出检测结果日志。
 */
internal fun restorePendingPayment(
    resumingAfterPay: Boolean,
    resumingAfterVipPay: Boolean,
    resumingAfterGroupExpansionPay: Boolean,
) {
    // If no flag is set, no payment was interrupted and the settings stay untouched.
    if (!resumingAfterPay && !resumingAfterVipPay && !resumingAfterGroupExpansionPay) return
    // All four keys are removed whichever flow resumed, including the group id.
    SettingsManager.remove("recharge_pay_pending")
    SettingsManager.remove("vip_recharge_pay_pending")
    SettingsManager.remove("group_expansion_pay_pending")
    SettingsManager.remove("group_expansion_pay_group_id")
    // VIP takes precedence over group expansion; for example, both true logs 会员中心, and only
    // resumingAfterPay logs 充值页.
    val scene = when {
        resumingAfterVipPay -> "会员中心"
        resumingAfterGroupExpansionPay -> "群聊扩容"
        else -> "充值页"
    }
    AppLogger.d("App", "检测到支付中断，已恢复$scene")
}
