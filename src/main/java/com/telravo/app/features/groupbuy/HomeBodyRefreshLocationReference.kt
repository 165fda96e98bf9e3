/*
 * Bound zero-argument reference to GroupBuyHomeScreenModel.refreshLocation; invoke casts the held
 * receiver to that model and calls refreshLocation.
 */
package com.telravo.app.features.groupbuy

import kotlin.jvm.internal.FunctionReferenceImpl

internal class HomeBodyRefreshLocationReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GroupBuyHomeScreenModel::class.java,
    "refreshLocation",
    "refreshLocation()V",
    0
), () -> Any? {
    override fun invoke() = (this.receiver as GroupBuyHomeScreenModel).refreshLocation()
}
