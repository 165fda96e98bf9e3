/*
 * Sealed set of things that can be reported, each holding its kind's id; only User keys by a Long,
 * the others by String.
 */
package com.telravo.app.features.profile.settings

/** 举报对象的通用描述 */
sealed interface ReportTarget {
    data class User(
        val targetId: Long,
    ) : ReportTarget

    data class Group(
        val groupId: String,
    ) : ReportTarget

    data class AiRole(
        val roleId: String,
    ) : ReportTarget

    /**
     * The four commerce targets pair a String id with an optional display name or title that
     * defaults to null.
     */
    data class GroupBuyStore(
        val targetId: String,
        val storeName: String? = null,
    ) : ReportTarget

    data class GroupBuyDeal(
        val targetId: String,
        val title: String? = null,
    ) : ReportTarget

    data class ShopMerchant(
        val targetId: String,
        val shopName: String? = null,
    ) : ReportTarget

    data class ShopGoods(
        val targetId: String,
        val title: String? = null,
    ) : ReportTarget
}
