/*
 * Holds the fields of a role create or edit form and flattens them into a request map keyed in
 * snake_case.
 */
package com.telravo.app.api.model

/** 创建 / 编辑角色草稿 */
data class AiRoleDraft(
    val roleId: String = "",
    val name: String,
    val avatarUrl: String,
    val coverUrl: String = "",
    val persona: String = "",
    val worldview: String = "",
    val openingLine: String = "",
    val voiceType: String = "",
) {
    /** 组装为请求体（role_id 非空时才带） */
    fun toBody(): Map<String, Any?> = buildMap {
        if (roleId.isNotBlank()) put("role_id", roleId)
        // Every key after role_id is always put, so empty values are sent as empty strings rather
        // than left out.
        put("name", name)
        put("avatar_url", avatarUrl)
        put("cover_url", coverUrl)
        put("persona", persona)
        put("worldview", worldview)
        put("opening_line", openingLine)
        put("voice_type", voiceType)
    }
}
