/*
 * Adapts the screen model into a callback that takes a GroupBuyPickedAddress and hands each picked
 * address to onPickedAddressChange.
 */
package com.telravo.app.features.groupbuy.provider

import com.telravo.app.features.groupbuy.merchant.GroupBuyPickedAddress

private class PickedAddressChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (GroupBuyPickedAddress) -> Unit {
    override fun invoke(value: GroupBuyPickedAddress) {
        model.onPickedAddressChange(value)
    }
}
