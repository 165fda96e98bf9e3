/*
 * Sends exposure, click and order events through GroupBuyApi.reportEvent, tagging each with its
 * type from GroupBuyEventType.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.GroupBuyApi

object GroupBuyEventReporter {
    /**
     * Any argument left out is sent as an empty string, and orderId is left to reportEvent's own
     * default.
     */
    suspend fun exposure(
        dealId: String = "",
        storeId: String = "",
        videoId: String = "",
        source: String = "",
    ) {
        GroupBuyApi.reportEvent(GroupBuyEventType.EXPOSURE, dealId = dealId, videoId = videoId, storeId = storeId, source = source)
    }

    suspend fun click(
        dealId: String = "",
        storeId: String = "",
        videoId: String = "",
        source: String = "",
    ) {
        GroupBuyApi.reportEvent(GroupBuyEventType.CLICK, dealId = dealId, videoId = videoId, storeId = storeId, source = source)
    }

    /**
     * Carries an order id instead of a store id; the call uses named arguments, so the parameter
     * order here doesn't matter.
     */
    suspend fun order(
        dealId: String = "",
        orderId: String = "",
        source: String = "",
        videoId: String = "",
    ) {
        GroupBuyApi.reportEvent(GroupBuyEventType.ORDER, dealId = dealId, orderId = orderId, source = source, videoId = videoId)
    }
}
