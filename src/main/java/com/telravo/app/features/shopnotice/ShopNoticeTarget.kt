/*
 * Turns a notice's server refType/refId pair into a typed destination and opens the matching
 * screen. resolveShopNoticeTarget trims both strings and lowercases the type. It handles the four
 * group-buy types with string ids first, and groupbuy_orders ignores the id. It then requires a
 * positive Long id for order, sub_order and after_sale. navigateShopNotice pushes one AppNavigator
 * screen per target and does nothing on null.
 */
package com.telravo.app.features.shopnotice

import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.ShopNotice
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.GroupBuyOrderDetailScreen
import com.telravo.app.features.groupbuy.GroupBuyOrderListScreen
import com.telravo.app.features.groupbuy.GroupBuyRefundDetailScreen
import com.telravo.app.features.groupbuy.GroupBuyVoucherQrScreen
import com.telravo.app.features.shop.ShopAfterSaleDetailScreen
import com.telravo.app.features.shop.ShopLogisticsScreen
import com.telravo.app.features.shop.ShopOrderDetailScreen

/**
 * Destinations a notice can open. Shop targets carry Long ids, group-buy targets carry String ids,
 * and the group-buy order list carries none.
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

/** 服务端通知：refType/refId -> 详情页、核销码或团购订单列表 */
fun resolveShopNoticeTarget(refType: String, refId: String): ShopNoticeTarget? {
    // Matching ignores case and surrounding spaces, e.g. refType " Order " with refId "42"
    // resolves to OrderDetail(42).
    val type = refType.trim().lowercase()
    val id = refId.trim()

    // 团购通知的 refType 直接就是页面语义，refId 可能不是数字
    when (type) {
        "groupbuy_voucher" -> return if (id.isBlank() || id == "0") null else ShopNoticeTarget.GroupBuyVoucher(voucherId = id)
        "groupbuy_orders" -> return ShopNoticeTarget.GroupBuyOrderList
        "groupbuy_refund" -> return if (id.isBlank() || id == "0") null else ShopNoticeTarget.GroupBuyRefundDetail(refundId = id)
        "groupbuy_order" -> return if (id.isBlank() || id == "0") null else ShopNoticeTarget.GroupBuyOrderDetail(orderId = id)
    }

    // This is reached only for non-group-buy types. An id that doesn't parse, e.g. "12a", returns
    // null before the type is looked at.
    val numericId = id.toLongOrNull() ?: return null
    // Zero and negative ids count as no reference, like the "0" check on group-buy ids.
    if (numericId <= 0) return null

    return when (type) {
        "order" -> ShopNoticeTarget.OrderDetail(orderId = numericId)
        "sub_order" -> ShopNoticeTarget.SubOrderLogistics(subOrderId = numericId)
        "after_sale" -> ShopNoticeTarget.AfterSaleDetail(afterSaleId = numericId)
        else -> null
    }
}

/** 按服务端 refType/refId 跳转（子订单→物流；售后→详情；团购类→团购相关页） */
fun navigateShopNotice(n: ShopNotice) {
    // The when covers every subtype of the sealed interface, so a new target type needs a branch
    // here.
    when (val t = resolveShopNoticeTarget(n.refType, n.refId)) {
        null -> return
        is ShopNoticeTarget.OrderDetail -> AppNavigator.push(ShopOrderDetailScreen(t.orderId))
        is ShopNoticeTarget.SubOrderLogistics ->
            AppNavigator.push(ShopLogisticsScreen(subOrderId = t.subOrderId))
        is ShopNoticeTarget.AfterSaleDetail -> {
            AppNavigator.push(ShopAfterSaleDetailScreen(t.afterSaleId))
        }
        is ShopNoticeTarget.GroupBuyOrderDetail ->
            AppNavigator.push(GroupBuyOrderDetailScreen(orderId = t.orderId))
        is ShopNoticeTarget.GroupBuyVoucher ->
            AppNavigator.push(GroupBuyVoucherQrScreen(voucherId = t.voucherId))
        is ShopNoticeTarget.GroupBuyRefundDetail ->
            AppNavigator.push(GroupBuyRefundDetailScreen(refundId = t.refundId))
        // This branch matches by equality instead of is, since GroupBuyOrderList is a single
        // object with no id.
        ShopNoticeTarget.GroupBuyOrderList ->
            AppNavigator.push(GroupBuyOrderListScreen())
    }
}
