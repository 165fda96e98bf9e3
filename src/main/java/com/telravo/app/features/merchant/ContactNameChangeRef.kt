/*
 * Wraps onContactNameChange in a (String) -> Unit object so a text field can take it as its
 * callback.
 */
package com.telravo.app.features.merchant

/** ShopInfoCard 中联系人姓名输入框的方法引用实现。 */
private class ContactNameChangeRef(private val model: MerchantApplyScreenModel) : (String) -> Unit {
    override fun invoke(value: String) = model.onContactNameChange(value)
}
