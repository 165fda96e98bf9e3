package com.telravo.app.features.chat.readonly

import com.telravo.app.openim.OpenIMMessageInfo

/** 加载锚点之后的新消息。 */
internal suspend fun loadNewerMessages(
    model: ReadOnlyChatScreenModel,
): Pair<List<OpenIMMessageInfo>, Boolean> = model.suspendGetNewer(model.anchorClientMsgID, 20)
