/*
 * Refreshes three parts of the profile model, skipped when tab 3 isn't selected or the model is
 * null.
 */
package com.telravo.app.features.home

import androidx.compose.runtime.MutableState

import com.telravo.app.features.profile.mine.ProfileScreenModel

// 当“我的”选项卡（索引 3）处于活动状态时，刷新用户信息、我的服务和我的帖子。
private fun refreshProfileOnMineTab(
    profileScreenModel: ProfileScreenModel?,
    selectedTab: MutableState<Int>,
) {
    if (selectedTab.value == 3) {
        profileScreenModel?.let {
            // The three calls run in this order on the same model instance.
            it.refreshUserInfo()
            it.fetchMineServices()
            it.refreshMyPosts()
        }
    }
}
