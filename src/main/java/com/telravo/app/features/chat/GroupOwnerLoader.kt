/*
 * Fetches group members over REST, caches them in ProfileCache, publishes a userId-to-memberType
 * map on the model and sets the owner's userID. Any exception is caught and only printed in debug
 * mode, and the model values keep whatever they held before.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.GroupApi
import com.telravo.app.api.ProfileCache
import com.telravo.app.core.config.AppConfig

/**
 * 加载群主信息。
 *
 * 从 REST API 获取群成员列表，缓存成员、记录各成员角色，并找出群主的 userID。
 */
internal class GroupOwnerLoader(
    private val model: ChatScreenModel,
    private val gid: String,
) {
    suspend fun run() {
        try {
            val members = GroupApi.getMemberList(gid)
            ProfileCache.putGroupMembers(gid, members)
            // If a userId appears twice, associate keeps the later entry.
            model._groupMemberRoles.value = members.associate { it.userId to it.memberType }
            // The match ignores case, so "Owner" or "MASTER" count too; the first match wins, and
            // with no match _groupOwnerID is left unchanged.
            val owner = members.firstOrNull { it.memberType.lowercase() in listOf("owner", "master") }
            if (owner != null) {
                model._groupOwnerID.value = owner.userId
                if (AppConfig.App.debug) {
                    println("🟢 [ChatSM] 群主 userID=${owner.userId} nickname=${owner.nickname}")
                }
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] 加载群主信息失败: ${e.message}")
            }
        }
    }
}
