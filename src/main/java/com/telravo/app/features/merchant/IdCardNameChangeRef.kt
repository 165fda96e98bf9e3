/*
 * Wraps onIDCardNameChange in a (String) -> Unit object so a text field can take it as its
 * callback.
 */
package com.telravo.app.features.merchant

/** SubjectCard 中身份证姓名输入框的方法引用实现。 */
private class IdCardNameChangeRef(private val model: MerchantApplyScreenModel) : (String) -> Unit {
    override fun invoke(value: String) = model.onIDCardNameChange(value)
}
