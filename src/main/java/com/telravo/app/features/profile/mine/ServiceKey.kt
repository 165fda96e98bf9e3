/*
 * Holds fourteen fixed snake_case string identifiers for service grid entries, matching the String
 * type of ServiceItem.key.
 */
package com.telravo.app.features.profile.mine

/** 服务宫格项的 key。 */
object ServiceKey {
    /**
     * Each value is distinct, and as const vals they inline at compile time and work as when
     * branch labels.
     */
    const val SHOP_ORDERS = "shop_orders"
    const val FAVORITES = "favorites"
    const val MY_WORKS = "my_works"
    const val BUBBLE_CIRCLE = "bubble_circle"
    const val FRIENDS = "friends"
    const val CHAT_BUBBLE = "chat_bubble"
    const val HELP_CENTER = "help_center"
    const val FEEDBACK = "feedback"
    const val SHARE_APP = "share_app"
    const val AI_ROLES = "ai_roles"
    const val NUMBER_MALL = "number_mall"
    const val VIP_RECHARGE = "vip_recharge"
    const val WALLET = "wallet"
    const val REAL_NAME_AUTH = "real_name_auth"
}
