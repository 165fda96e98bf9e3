/*
 * Fetches group-buy share data, rejects it with a toast when it is missing or empty, then encodes
 * it with an optimistic placeholder from groupBuyOptimistic and hands both to sendShareCard.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.groupbuy.share.GroupBuySharePayload
import com.telravo.app.features.groupbuy.share.fetchGroupBuySharePayload

/**
 * 发团购分享卡片：拉取卡片数据 → 构造乐观占位（[contentType]）→ 交给 [sendShareCard] 发送。
 */
internal suspend fun ChatScreenModel.sendGroupBuyShareFlow(
    businessType: String,
    id: String,
    contentType: Int,
) {
    val payload = fetchGroupBuySharePayload(businessType, id)
    // The card counts as empty only when all five fields are blank; any one non-blank field is
    // enough to send.
    if (payload == null || (payload.title.isBlank() && payload.cover.isBlank()
            && payload.dealId.isBlank() && payload.voucherId.isBlank() && payload.orderId.isBlank())
    ) {
        // 分享信息加载失败 → 提示并放弃发送
        AppToast.show("分享信息加载失败，请稍后重试")
        return
    }
    val now = System_currentTimeMillis()
    // Includes contentType, e.g. contentType 5 at now 1000 gives "local_groupbuy_5_1000".
    val localClientMsgID = "local_groupbuy_${contentType}_${now}"
    val description = payload.getSummary()
    val payloadJson = GroupBuySharePayload.encode(payload)
    val optimistic = groupBuyOptimistic(payload, contentType, now)
    sendShareCard(localClientMsgID, contentType, description, payloadJson, optimistic)
}
