package com.telravo.app.features.chat.readonly

import com.telravo.app.openim.OpenIMMessageInfo

/** 加载锚点之前的历史消息。 */
internal suspend fun loadOlderMessages(
    model: ReadOnlyChatScreenModel,
): Pair<List<OpenIMMessageInfo>, Boolean> = model.suspendGetOlder(model.anchorClientMsgID, 20)
