/*
 * Callable reference to GroupBuyHomeScreenModel.refresh bound to a receiver; each invoke casts the
 * receiver to the model and calls refresh.
 */
package com.telravo.app.features.groupbuy

import kotlin.jvm.internal.FunctionReferenceImpl

internal class HomeBodyRefreshReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GroupBuyHomeScreenModel::class.java,
    "refresh",
    "refresh()V",
    0
), () -> Any? {
    override fun invoke() = (this.receiver as GroupBuyHomeScreenModel).refresh()
}
