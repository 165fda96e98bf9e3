/*
 * Converts a conversation group between typed fields and a flat database map, with absent map
 * entries falling back to defaults.
 */
package com.telravo.app.api.model

/**
 * 本地用户会话分组实体
 *
 * @property groupId 分组ID
 * @property current 当前用户标识
 * @property groupName 分组名称
 * @property sortOrder 排序权重
 * @property createTime 创建时间
 */
data class ConversationGroup(
    val groupId: String,
    val current: String,
    val groupName: String = "",
    val sortOrder: Int = 0,
    val createTime: String = ""
) {
    /**
     * Values keep their own types here, so sortOrder stays an Int, while fromDbMap expects every
     * value back as a String.
     */
    fun toDbMap(): Map<String, Any> {
        return mapOf(
            "groupId" to groupId,
            "groupName" to groupName,
            "sortOrder" to sortOrder,
            "createTime" to createTime,
            "current" to current
        )
    }

    companion object {
        /**
         * Missing keys become empty strings, and a non-numeric sortOrder such as "abc" becomes 0.
         */
        fun fromDbMap(map: Map<String, String>): ConversationGroup {
            return ConversationGroup(
                groupId = map["groupId"] ?: "",
                current = map["current"] ?: "",
                groupName = map["groupName"] ?: "",
                sortOrder = map["sortOrder"]?.toIntOrNull() ?: 0,
                createTime = map["createTime"] ?: ""
            )
        }
    }
}
