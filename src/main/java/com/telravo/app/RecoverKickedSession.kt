package com.telravo.app

/** 应用回到前台且被踢下线时恢复 IM 会话 */
private suspend fun recoverKickedSession() {
    // This label is the only difference from the token-expired recovery path.
    recoverImSession("AppForeground(KICKED)")
}
