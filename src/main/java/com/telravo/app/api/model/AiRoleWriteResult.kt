package com.telravo.app.api.model

/**
 * 写接口归一化结果：成功与否、错误码、信息，以及 AI 角色的发布/审核状态与 id。
 */
data class AiRoleWriteResult(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    val roleId: String = "",
    val publishStatus: Int = -1,
    val auditStatus: Int = -1,
)
