/*
 * Passes ID-number text to onIDCardNoChange, which uppercases it, strips whitespace and caps it at
 * 18 characters.
 */
package com.telravo.app.features.merchant

/** SubjectCard 中身份证号输入框的方法引用实现。 */
private class IdCardNoChangeRef(private val model: MerchantApplyScreenModel) : (String) -> Unit {
    override fun invoke(value: String) = model.onIDCardNoChange(value)
}
