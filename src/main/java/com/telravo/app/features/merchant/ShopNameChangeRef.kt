/*
 * Wraps onShopNameChange in a (String) -> Unit object so a text field can take it as its callback.
 */
package com.telravo.app.features.merchant

/** ShopInfoCard 中店铺名称输入框的方法引用实现。 */
private class ShopNameChangeRef(private val model: MerchantApplyScreenModel) : (String) -> Unit {
    override fun invoke(value: String) = model.onShopNameChange(value)
}
