/*
 * Click handler for fixed list entries: a when over the entry's FixedKind clears that kind's
 * unread state and then pushes the matching screen through AppNavigator. In every handled branch
 * the clearing comes before the navigation. Kinds not listed fall to else and do nothing here.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.follow.FollowerListScreen
import com.telravo.app.features.merchant.MerchantNoticeManager
import com.telravo.app.features.merchant.notice.MerchantNoticeListScreen
import com.telravo.app.features.notification.InteractionNotificationScreen
import com.telravo.app.features.notification.NotificationBadgeManager
import com.telravo.app.features.shopnotice.ShopNoticeListScreen
import com.telravo.app.features.shopnotice.ShopNoticeManager

/**
 * 固定入口点击：按 kind 清除对应未读并跳转到对应页面。
 */
internal class OpenFixedEntryAction(
    private val entry: ListEntry,
) : () -> Unit {
    override fun invoke() {
        // entry must be a ListEntry.Fixed, or this cast throws ClassCastException before any
        // branch runs.
        when ((entry as ListEntry.Fixed).kind) {
            FixedKind.FOLLOWER -> {
                NotificationBadgeManager.clearFollowerBadge()
                AppNavigator.push(FollowerListScreen(1))
            }
            FixedKind.INTERACTION -> {
                // INTERACTION calls the general clearBadge, while FOLLOWER above has its own
                // clearFollowerBadge.
                NotificationBadgeManager.clearBadge()
                AppNavigator.push(InteractionNotificationScreen())
            }
            FixedKind.SHOP_NOTICE -> {
                // Each notice kind is marked read through its own manager before its list screen
                // opens.
                ShopNoticeManager.markRead()
                AppNavigator.push(ShopNoticeListScreen())
            }
            FixedKind.MERCHANT_NOTICE -> {
                MerchantNoticeManager.markRead()
                AppNavigator.push(MerchantNoticeListScreen())
            }
            // Gift and the official services open through their own actions.
            else -> Unit
        }
    }
}
