/*
 * Wraps onShopDescChange in a (String) -> Unit object so a text field can take it as its callback.
 */
package com.telravo.app.features.merchant

/** ShopInfoCard 中店铺简介输入框的方法引用实现。 */
private class ShopDescChangeRef(private val model: MerchantApplyScreenModel) : (String) -> Unit {
    override fun invoke(value: String) = model.onShopDescChange(value)
}
