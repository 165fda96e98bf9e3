/*
 * Wraps the orders screen model so a text field's change callback forwards each voucher code as
 * typed.
 */
package com.telravo.app.features.groupbuy.merchant

/** 将券码输入转发给 [GroupBuyMerchantOrdersScreenModel.onVoucherCodeChange]。 */
internal class VoucherCodeChangeHandler(private val model: GroupBuyMerchantOrdersScreenModel) : (String) -> Unit {
    override fun invoke(voucherCode: String) {
        model.onVoucherCodeChange(voucherCode)
    }
}
