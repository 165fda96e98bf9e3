package com.telravo.app.features.group

// ==================== 群成员相关 Action ====================
enum class MemberAction {
    /**
     * Declaration order sets each constant's ordinal and its position in entries.
     */
    KICK,           // 踢出
    SET_ADMIN,      // 设为管理员
    TRANSFER_OWNER, // 转让群主
    EDIT_NICKNAME,  // 修改群昵称
    MUTE            // 禁言
}
