/*
 * Adapts the screen model into a String callback that calls onLicenseExpireChange with each value.
 */
package com.telravo.app.features.groupbuy.provider

private class LicenseExpireChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onLicenseExpireChange(value)
    }
}
