package com.telravo.app.features.merchant.notice

/** 卡片点击目标。 */
sealed interface MerchantNoticeTarget {
    /**
     * Order and after-sale ids are Long, but the group-buy order id is a String.
     */
    data class OrderDetail(val subOrderId: Long) : MerchantNoticeTarget
    /** 拼团订单聚合详情。 */
    data class GroupBuyOrderDetail(val orderId: String) : MerchantNoticeTarget
    data class AfterSaleDetail(val afterSaleId: Long) : MerchantNoticeTarget
    data object GoodsList : MerchantNoticeTarget
    data object CommentList : MerchantNoticeTarget
    data object WithdrawList : MerchantNoticeTarget
    data object GroupBuyRefundList : MerchantNoticeTarget
}
