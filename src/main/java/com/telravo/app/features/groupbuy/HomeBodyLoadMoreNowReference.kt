/*
 * Bound, zero-argument function reference to GroupBuyHomeScreenModel.loadMore; invoke casts the
 * stored receiver to that model and calls it.
 */
package com.telravo.app.features.groupbuy

import kotlin.jvm.internal.FunctionReferenceImpl

internal class HomeBodyLoadMoreNowReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GroupBuyHomeScreenModel::class.java,
    "loadMore",
    "loadMore()V",
    0
), () -> Any? {
    override fun invoke() = (this.receiver as GroupBuyHomeScreenModel).loadMore()
}
