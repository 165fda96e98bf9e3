package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 商户分类模型
 */
@Serializable
data class MerchantCategory(
    val id: String = "",          // 分类ID
    val name: String = "",        // 分类名称
    val icon: String = "",        // 分类图标
    val sort: Int = 0,            // 排序
    val status: Int = 1           // 状态：1启用
) {
    /** 获取 Long 类型 ID，无法解析时为 0 */
    fun getIdOrZero(): Long = id.toLongOrNull() ?: 0L

    /**
     * Only status exactly 1 passes; a missing status field defaults to 1 and passes.
     */
    fun isSelectable(): Boolean = status == 1
}
