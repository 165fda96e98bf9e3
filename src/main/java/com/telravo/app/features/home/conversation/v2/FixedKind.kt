package com.telravo.app.features.home.conversation.v2

/** 固定项类型 */
enum class FixedKind {
    /**
     * Category of a ListEntry.Fixed row, held in its kind field.
     */
    FOLLOWER,       // 关注的人
    INTERACTION,    // 互动通知
    GIFT,           // 礼物
    NEWS,           // 新闻资讯
    REPORT_TEAM,    // 举报小组
    PAY_TEAM,       // 支付小组
    MERCHANT_NOTICE,// 商户通知
    SHOP_NOTICE,    // 店铺通知
}
