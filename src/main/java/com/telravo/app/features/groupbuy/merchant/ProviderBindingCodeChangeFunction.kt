/*
 * Adapts the binding screen model to a plain String callback by passing every code on to
 * onCodeChange.
 */
package com.telravo.app.features.groupbuy.merchant

/** 将输入的绑定码转交给 onCodeChange。 */
internal class ProviderBindingCodeChangeFunction(private val model: GroupBuyMerchantProviderBindingScreenModel) : (String) -> Unit {
    override fun invoke(code: String) {
        model.onCodeChange(code)
    }
}
