/*
 * Loads group details for a group chat and pushes the name, avatar, notice, role, card permission,
 * ban and risk values into ChatScreenModel. It also triggers the model's owner, kick and mute
 * lookups. A single catch covers the whole sequence, so an exception midway leaves earlier fields
 * updated and later ones unchanged. Only an ApiException with code 404 marks the group invalid.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.GroupApi
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.AppLogger

/**
 * 群聊会话内的群信息刷新：拉取群信息并更新会话头部等状态。
 * 群不存在（404）时由本类将 isGroupValid 置为 false。
 */
class GroupInfoRefresher(
    private val gid: String,
    private val model: ChatScreenModel,
) {

    /**
     * 刷新群信息并更新 header 字段 + 管理员状态 + 群主标签 + 踢出状态 + 禁言状态 + 封禁/风险状态。
     */
    suspend fun refresh() {
        try {
            // The result is used without a null check, unlike the friend refresher.
            val group = GroupApi.getInfo(gid)
            // 打印完整群详情（调试）
            AppLogger.d("ChatSM") { "[open] 会话详情(群) groupId=${group.groupId} groupName=${group.groupName} groupNo=${group.groupNo} portrait=${group.portrait} notice=${group.notice} noticeTop=${group.noticeTop} memberSize=${group.memberSize} memberTotal=${group.memberTotal} memberType=${group.memberType} memberTop=${group.memberTop} memberDisturb=${group.memberDisturb} memberRemark=${group.memberRemark} configAudit=${group.configAudit} configInvite=${group.configInvite} configSpeak=${group.configSpeak}" }
            // A blank notice is still written, so it clears any previous subtitle.
            model._peerSubtitle.value = group.notice.ifBlank { "" }
            if (group.notice.isNotBlank()) {
                // Called only for a non-blank notice; whether it actually displays is left to
                // tryAutoShowAnnouncement.
                model.tryAutoShowAnnouncement(group.notice)
            }
            if (group.portrait.isNotEmpty() && group.portrait != model._displayFaceURL.value) {
                model._displayFaceURL.value = group.portrait
            }
            if (group.groupName.isNotEmpty() && group.groupName != model._displayName.value) {
                model._displayName.value = group.groupName
            }
            // 群主 VIP 标签
            model._isGroupOwnerVip.value = resolveGroupOwnerIsVip(gid)
            // 群主靓号标签
            model._isGroupPrettyNumber.value = resolveGroupPrettyNumber(gid)
            // 管理员/群主状态
            model._isAdminOrOwner.value = listOf("master", "owner", "manager", "admin").contains(group.memberType.lowercase())
            // The role check above lowercases memberType first. For example, "Owner" becomes
            // "owner" and matches, while "member" or any unlisted value gives false.
            AppLogger.d("ChatSM") { "管理员状态: isAdminOrOwner=${model._isAdminOrOwner.value} memberType=${group.memberType}" }
            // 群成员名片查看权限
            model._canViewBusinessCard.value = group.canViewBusinessCard
            AppLogger.d("ChatSM") { "群成员保护: canViewBusinessCard=${model._canViewBusinessCard.value}" }
            // 加载群主 ID
            model.loadGroupOwnerID(gid)
            // 检查是否已被踢出群
            model.checkKickedStatus(gid)
            // 从服务端同步禁言状态
            model.refreshMuteStatusFromApi(gid)
            // 群封禁状态
            model._isGroupBanned.value = group.isBanned
            // 群风险等级
            model._groupRiskLevel.value = group.riskLevel
            // Ban and risk are assigned after the three model calls, so a throw in any of them
            // leaves these two stale.
            AppLogger.d("ChatSM") { "[open] 群聊风险等级 groupId=${group.groupId} riskLevel=${group.riskLevel}" }
        } catch (e: Exception) {
            // Every failure is logged before it is classified.
            AppLogger.w("ChatSM") { "群信息刷新失败: ${e.message}" }
            // 群不存在：禁用 UI 点击
            if (e is ApiException && e.code == 404) {
                // Other failure codes leave isGroupValid untouched.
                model._isGroupValid.value = false
                AppLogger.w("ChatSM") { "群组不存在，禁用 UI 点击 groupId=$gid" }
            }
        }
    }
}
