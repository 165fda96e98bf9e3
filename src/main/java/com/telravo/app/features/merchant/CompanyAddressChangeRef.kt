/*
 * Wraps onCompanyAddressChange in a (String) -> Unit object so a text field can take it as its
 * callback.
 */
package com.telravo.app.features.merchant

/** CompanyCard 中公司地址输入框的方法引用实现。 */
private class CompanyAddressChangeRef(private val model: MerchantApplyScreenModel) : (String) -> Unit {
    override fun invoke(value: String) = model.onCompanyAddressChange(value)
}
