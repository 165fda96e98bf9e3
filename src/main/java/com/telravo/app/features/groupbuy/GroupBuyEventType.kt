/*
 * String names for the event types GroupBuyEventReporter sends.
 */
package com.telravo.app.features.groupbuy

object GroupBuyEventType {
    const val EXPOSURE = "exposure"
    const val CLICK = "click"
    const val ORDER = "order"
}
