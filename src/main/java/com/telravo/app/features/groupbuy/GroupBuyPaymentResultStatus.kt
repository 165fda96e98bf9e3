/*
 * The three page states that the payment result screen model switches between.
 */
package com.telravo.app.features.groupbuy

/**
 * 拼单支付结果页状态。
 *   - SUCCESS：支付成功；
 *   - CONFIRMING：支付结果待确认，需要查询支付状态与订单详情；
 *   - FAILURE：支付失败或订单已关闭。
 */
enum class GroupBuyPaymentResultStatus {
    SUCCESS,
    CONFIRMING,
    FAILURE
}
