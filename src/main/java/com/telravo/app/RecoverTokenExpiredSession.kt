package com.telravo.app

/** 应用回到前台且 Token 过期时恢复 IM 会话 */
private suspend fun recoverTokenExpiredSession() {
    // This label is the only difference from the kicked-offline recovery path.
    recoverImSession("AppForeground(TOKEN_EXPIRED)")
}
