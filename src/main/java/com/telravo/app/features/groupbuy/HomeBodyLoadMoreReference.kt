/*
 * Reference to GroupBuyHomeScreenModel.loadMore bound to a receiver; invoke fails with
 * ClassCastException if the receiver is another type.
 */
package com.telravo.app.features.groupbuy

import kotlin.jvm.internal.FunctionReferenceImpl

internal class HomeBodyLoadMoreReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GroupBuyHomeScreenModel::class.java,
    "loadMore",
    "loadMore()V",
    0
), () -> Any? {
    override fun invoke() = (this.receiver as GroupBuyHomeScreenModel).loadMore()
}
