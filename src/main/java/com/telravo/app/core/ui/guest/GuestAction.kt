/*
 * Maps each account-only action to the tip shown to guests in the login prompt. Generic is the
 * default for requireLogin and the fallback when a posted hint is blank.
 */
package com.telravo.app.core.ui.guest

/**
 * Actions a guest may trigger. [hint] is the tip shown in the login prompt so the
 * user knows why they need to log in. Used with [GuestGate.requireLogin].
 */
enum class GuestAction(val hint: String) {
    Generic("登录后即可使用该功能"),
    Order("登录后即可下单"),
    Follow("登录后即可关注"),
    Like("登录后即可点赞"),
    Comment("登录后即可评论"),
    Publish("登录后即可发布内容"),
    Search("登录后即可搜索"),
    AddFriend("登录后即可添加好友"),
    Chat("登录后即可使用聊天功能"),
    Favorite("登录后即可收藏"),
    Profile("登录后即可查看个人资料"),
    Wallet("登录后即可使用钱包"),
}
