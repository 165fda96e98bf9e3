package com.telravo.app.features.chat.readonly

import com.telravo.app.openim.OpenIMMessageInfo

/** 加载锚点消息本体。 */
internal suspend fun loadAnchorMessage(model: ReadOnlyChatScreenModel): OpenIMMessageInfo? =
    model.suspendFindOne(model.anchorClientMsgID)
