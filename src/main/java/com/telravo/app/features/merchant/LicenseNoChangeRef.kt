/*
 * Passes licence-number text to onLicenseNoChange, which uppercases it, strips whitespace and caps
 * it at 18 characters.
 */
package com.telravo.app.features.merchant

/** CompanyCard 中营业执照号输入框的方法引用实现。 */
private class LicenseNoChangeRef(private val model: MerchantApplyScreenModel) : (String) -> Unit {
    override fun invoke(value: String) = model.onLicenseNoChange(value)
}
