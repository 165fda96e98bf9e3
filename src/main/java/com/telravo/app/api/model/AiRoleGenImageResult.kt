package com.telravo.app.api.model

/** 角色图片生成结果 */
data class AiRoleGenImageResult(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    val url: String = "",
)
