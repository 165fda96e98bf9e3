/*
 * Maps a notice's reference type and id to a typed navigation target, then opens the matching
 * merchant screen. resolveMerchantNoticeTarget normalizes both inputs and returns null for an
 * unknown type or an unusable id. navigateMerchantNotice uses that result and checks one of two
 * sessions. The two group-buy targets need the group-buy session and all other targets need the
 * merchant session. If the needed session is not valid, it pushes that session's entry screen
 * instead of the target.
 */
package com.telravo.app.features.merchant.notice

import com.telravo.app.api.model.MerchantNotice
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantEntryScreen
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantOrderDetailScreen
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantRefundsScreen
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantSession
import com.telravo.app.features.merchant.MerchantEntryScreen
import com.telravo.app.features.merchant.MerchantSession
import com.telravo.app.features.merchant.aftersale.MerchantAfterSaleDetailScreen
import com.telravo.app.features.merchant.comment.MerchantCommentListScreen
import com.telravo.app.features.merchant.goods.MerchantGoodsListScreen
import com.telravo.app.features.merchant.order.MerchantOrderDetailScreen
import com.telravo.app.features.merchant.wallet.MerchantWithdrawListScreen

/** 卡片点击目标。 */
sealed interface MerchantNoticeTarget {
    /**
     * Holds a positive id only, because the resolver builds it after a check that the id is
     * greater than zero.
     */
    data class OrderDetail(val subOrderId: Long) : MerchantNoticeTarget
    /** 拼团订单聚合详情。 */
    data class GroupBuyOrderDetail(val orderId: String) : MerchantNoticeTarget
    data class AfterSaleDetail(val afterSaleId: Long) : MerchantNoticeTarget
    /**
     * The object targets carry no id, so the resolver returns them whatever refId holds, even a
     * blank one.
     */
    data object GoodsList : MerchantNoticeTarget
    data object CommentList : MerchantNoticeTarget
    data object WithdrawList : MerchantNoticeTarget
    data object GroupBuyRefundList : MerchantNoticeTarget
}

/**
 * 站内信 `ref_type` + `ref_id` → 商户端页面。
 * 无法识别的类型或无效 id 时返回 null（不跳转）。
 */
fun resolveMerchantNoticeTarget(refType: String, refId: String): MerchantNoticeTarget? {
    // The trimmed text is parsed for the numeric targets and also passed unchanged as the
    // group-buy order id.
    val id = refId.trim()
    val idLong = id.toLongOrNull()
    // The type is trimmed and lowercased, so " Order " matches "order". Id-based types with refId
    // "0", "-5" or "abc" resolve to null.
    return when (refType.trim().lowercase()) {
        "order", "sub_order" -> idLong?.takeIf { it > 0L }?.let { MerchantNoticeTarget.OrderDetail(it) }
        "after_sale" -> idLong?.takeIf { it > 0L }?.let { MerchantNoticeTarget.AfterSaleDetail(it) }
        "withdraw" -> MerchantNoticeTarget.WithdrawList
        "goods" -> MerchantNoticeTarget.GoodsList
        "comment" -> MerchantNoticeTarget.CommentList
        "groupbuy_order" -> idLong?.takeIf { it > 0L }?.let { MerchantNoticeTarget.GroupBuyOrderDetail(id) }
        "groupbuy_refund" -> MerchantNoticeTarget.GroupBuyRefundList
        else -> null
    }
}

/** 从站内信入口跳转；对应商户会话无效时先进入登录入口页 */
fun navigateMerchantNotice(n: MerchantNotice) {
    // An unrecognized type or a rejected id ends here, and no screen is pushed.
    val target = resolveMerchantNoticeTarget(n.refType, n.refId) ?: return
    // Only these two targets depend on the group-buy session, and every other target is checked
    // against the merchant session.
    val needsGroupBuyToken = target is MerchantNoticeTarget.GroupBuyOrderDetail ||
        target is MerchantNoticeTarget.GroupBuyRefundList
    if (needsGroupBuyToken) {
        if (!GroupBuyMerchantSession.isValid()) {
            AppNavigator.push(GroupBuyMerchantEntryScreen())
            return
        }
    } else if (!MerchantSession.isValid()) {
        AppNavigator.push(MerchantEntryScreen())
        return
    }
    // The when covers every subtype of the sealed interface, so a new target type needs a new
    // branch here before the code compiles.
    when (target) {
        is MerchantNoticeTarget.OrderDetail ->
            AppNavigator.push(MerchantOrderDetailScreen(subOrderId = target.subOrderId))
        is MerchantNoticeTarget.AfterSaleDetail ->
            AppNavigator.push(MerchantAfterSaleDetailScreen(afterSaleId = target.afterSaleId))
        is MerchantNoticeTarget.WithdrawList ->
            AppNavigator.push(MerchantWithdrawListScreen())
        is MerchantNoticeTarget.GoodsList ->
            AppNavigator.push(MerchantGoodsListScreen())
        is MerchantNoticeTarget.CommentList ->
            AppNavigator.push(MerchantCommentListScreen())
        is MerchantNoticeTarget.GroupBuyOrderDetail ->
            AppNavigator.push(GroupBuyMerchantOrderDetailScreen(orderId = target.orderId))
        is MerchantNoticeTarget.GroupBuyRefundList ->
            AppNavigator.push(GroupBuyMerchantRefundsScreen())
    }
}
