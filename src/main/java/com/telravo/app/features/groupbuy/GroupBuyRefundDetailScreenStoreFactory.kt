/*
 * Maps any refund id to the shared ScreenModelStore object, ignoring the id.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModelStore

internal val GroupBuyRefundDetailScreenStoreFactory: (String) -> ScreenModelStore =
    { ScreenModelStore }
