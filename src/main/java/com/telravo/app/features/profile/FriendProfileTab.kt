/*
 * Lists the profile tabs, each with its display title.
 */
package com.telravo.app.features.profile

enum class FriendProfileTab(val title: String) {
    POSTS("动态"),
    WORKS("AI作品"),
    GOODS("商品"),
    GROUP_BUY("团购"),
}
