package com.telravo.app.features.shop

/**
 * Pays the order from the account balance and hands the outcome to
 * [handleAttempt].
 */
internal suspend fun ShopOrderDetailScreen.payWithBalance(
    model: ShopOrderDetailScreenModel,
    payPwd: String,
) {
    // Every result, success or failure, is passed to handleAttempt unexamined.
    val result = model.pay("balance", payPwd)
    ShopOrderDetailScreen.handleAttempt(result)
}
