/*
 * Delegates to resolveGroupInfoFromLocalDB and awaits it in the caller's coroutine.
 */
package com.telravo.app.features.rtc

/**
 * 从本地数据库解析群信息。
 */
private suspend inline fun GroupCallManager.resolveInviteGroupInfo(groupID: String) {
    resolveGroupInfoFromLocalDB(groupID)
}
