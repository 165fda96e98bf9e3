/*
 * Ties one message to the nullable shop-order click callback, so a no-argument call hands it over
 * or does nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ShopOrderShareClickAction(
    private val onShopOrderShareClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI,
) : Function0<Unit> {
    override operator fun invoke() = onShopOrderShareClick?.invoke(msg) ?: Unit
}
