/*
 * Fetches a deal's share payload into Compose state and shows a toast when the result is null.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.MutableState
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.groupbuy.share.GroupBuySharePayload
import com.telravo.app.features.groupbuy.share.fetchGroupBuySharePayload

private suspend fun loadShare(
    screen: GroupBuyDealDetailScreen,
    shareLoading: MutableState<Boolean>,
    sharePayload: MutableState<GroupBuySharePayload?>
) {
    val payload = fetchGroupBuySharePayload("GROUPBUY_DEAL_SHARE", screen.dealId)
    // Cleared before the null check so that both outcomes end the loading state.
    shareLoading.value = false
    // A null result leaves any earlier payload unchanged.
    if (payload == null) {
        AppToast.show("分享信息加载失败，请稍后重试")
    } else {
        sharePayload.value = payload
    }
}
