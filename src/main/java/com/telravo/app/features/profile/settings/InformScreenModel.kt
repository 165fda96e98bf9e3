package com.telravo.app.features.profile.settings

/** 社区举报原因（内置兜底）。 */
private val CommunityReasons = listOf(
    ReportReasonOption("porn", "色情低俗"),
    ReportReasonOption("fraud", "赌博诈骗"),
    ReportReasonOption("violence", "暴力血腥"),
    ReportReasonOption("politics", "政治敏感"),
    ReportReasonOption("marketing", "违规营销"),
    ReportReasonOption("infringement", "侵权投诉"),
    ReportReasonOption("other", "其他违规")
)

/** 商家/商品举报原因（内置兜底）。 */
private val ShopReasons = listOf(
    ReportReasonOption("fake_goods", "假冒伪劣"),
    ReportReasonOption("false_ad", "虚假宣传"),
    ReportReasonOption("price_fraud", "价格欺诈"),
    ReportReasonOption("no_license", "无证经营"),
    ReportReasonOption("poor_service", "服务态度差"),
    ReportReasonOption("infringement", "侵权投诉"),
    ReportReasonOption("other", "其他违规")
)

/** 团购套餐举报原因（内置兜底）。 */
private val GroupBuyDealReasons = listOf(
    ReportReasonOption("not_as_described", "商品与描述不符"),
    ReportReasonOption("false_ad", "虚假宣传"),
    ReportReasonOption("price_fraud", "价格欺诈"),
    ReportReasonOption("invalid_deal", "无法核销/无法使用"),
    ReportReasonOption("poor_service", "服务态度差"),
    ReportReasonOption("other", "其他")
)

/** 团购门店举报原因（内置兜底）。 */
private val GroupBuyStoreReasons = listOf(
    ReportReasonOption("store_unusable", "到店无法使用"),
    ReportReasonOption("not_as_described", "商品与描述不符"),
    ReportReasonOption("false_ad", "虚假宣传"),
    ReportReasonOption("price_fraud", "价格欺诈"),
    ReportReasonOption("poor_service", "服务态度差"),
    ReportReasonOption("food_safety", "食品安全问题"),
    ReportReasonOption("no_license", "无证经营"),
    ReportReasonOption("other", "其他")
)

/** 走旧接口兜底的目标类型 */
internal val LegacyFallbackTypes = setOf("user", "group", "ai_role")

/**
 * 获取 API type 字符串。
 */
val ReportTarget.apiType: String
    get() = when (this) {
        is ReportTarget.User -> "user"
        is ReportTarget.Group -> "group"
        is ReportTarget.AiRole -> "ai_role"
        is ReportTarget.ShopGoods -> "shop_goods"
        is ReportTarget.ShopMerchant -> "shop_merchant"
        is ReportTarget.GroupBuyDeal -> "groupbuy_deal"
        is ReportTarget.GroupBuyStore -> "groupbuy_store"
    }

/**
 * 获取 API targetId 字符串。
 */
val ReportTarget.apiTargetId: String
    get() = when (this) {
        is ReportTarget.User -> targetId.toString()
        is ReportTarget.Group -> groupId
        is ReportTarget.AiRole -> roleId
        is ReportTarget.ShopGoods -> targetId
        is ReportTarget.ShopMerchant -> targetId
        is ReportTarget.GroupBuyDeal -> targetId
        is ReportTarget.GroupBuyStore -> targetId
    }

/**
 * get builtin reason options for a given API type (builtin fallback only).
 */
fun builtinReasonOptions(targetType: String): List<ReportReasonOption> = when (targetType) {
    "shop_goods", "shop_merchant" -> ShopReasons
    "groupbuy_deal" -> GroupBuyDealReasons
    "groupbuy_store" -> GroupBuyStoreReasons
    else -> CommunityReasons
}

/** 旧接口裸整型类型：按 code 在 CommunityReasons 中的位置映射 1..7。 */
internal fun legacyInformType(code: String): Int {
    // The legacy integer is the 1-based position in CommunityReasons, so reordering or inserting
    // entries there changes the value sent for existing codes. For example, violence sits at index
    // 2 and is sent as 3.
    val idx = CommunityReasons.indexOfFirst { it.code == code }
    // Codes not in CommunityReasons, such as fake_goods or store_unusable, become 7. That equals
    // other only while the list has exactly seven entries with other last. Shared codes like
    // infringement resolve to their community position, 6.
    return if (idx >= 0) idx + 1 else 7 // fallback to other(7)
}
