/*
 * Wraps onCompanyNameChange in a (String) -> Unit object so a text field can take it as its
 * callback.
 */
package com.telravo.app.features.merchant

/** CompanyCard 中公司名称输入框的方法引用实现。 */
private class CompanyNameChangeRef(private val model: MerchantApplyScreenModel) : (String) -> Unit {
    override fun invoke(value: String) = model.onCompanyNameChange(value)
}
