package com.telravo.app.features.shopnotice

/**
 * Places a notice can open; group-buy entries carry String ids, the others Long ids.
 */
sealed interface ShopNoticeTarget {
    data class OrderDetail(val orderId: Long) : ShopNoticeTarget
    data class SubOrderLogistics(val subOrderId: Long) : ShopNoticeTarget
    data class AfterSaleDetail(val afterSaleId: Long) : ShopNoticeTarget

    data object GroupBuyOrderList : ShopNoticeTarget

    data class GroupBuyRefundDetail(val refundId: String) : ShopNoticeTarget

    data class GroupBuyVoucher(val voucherId: String) : ShopNoticeTarget

    data class GroupBuyOrderDetail(val orderId: String) : ShopNoticeTarget
}
