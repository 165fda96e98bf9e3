/*
 * Describes one report, feedback or audit record decoded with kotlinx.serialization, where
 * snake_case JSON keys map to camelCase fields and every field has a default, so missing keys
 * decode as zero or empty. The getters classify the record from its type string, build a Chinese
 * target label, and split the images field. isAuditRejected ties the type to ReportStatus.IGNORED.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportRecordItem(
    val id: Long = 0,
    val type: String = "",
    @SerialName("target_id") val targetId: String = "",
    @SerialName("target_name") val targetName: String = "",
    @SerialName("inform_type") val informType: Int = 0,
    @SerialName("inform_type_text") val informTypeText: String = "",
    val content: String = "",
    val images: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    val remark: String = "",
    @SerialName("create_time") val createTime: String = ""
) {
    val isGroup: Boolean get() = type == "group"
    val isFeedback: Boolean get() = type == "feedback"
    /** 是否为商城举报类型（商品/店铺） */
    val isShopReport: Boolean get() = type == "shop_goods" || type == "shop_merchant"
    /** 是否为团购举报类型 */
    val isGroupBuyReport: Boolean get() = type == "groupbuy_deal" || type == "groupbuy_store"
    /** 是否属于统一举报系统（商城 + 团购） */
    val isUnifiedReport: Boolean get() = isShopReport || isGroupBuyReport

    /** 统一举报系统中文标签 */
    val targetTypeLabel: String get() = when (type) {
        "shop_merchant" -> "店铺"
        "shop_goods" -> "商品"
        "groupbuy_deal" -> "团购套餐"
        "groupbuy_store" -> "团购门店"
        else -> ""
    }
    val isNotice: Boolean get() = type == "team_notice"
    /**
     * Any type starting with "audit" matches, so audit_circle and audit_role also count here.
     */
    val isAudit: Boolean get() = type.startsWith("audit")
    /** 是否为圈子审核 */
    val isAuditCircle: Boolean get() = type == "audit_circle"
    val isAuditRole: Boolean get() = type == "audit_role"

    val isAuditRejected: Boolean get() = isAudit && status == ReportStatus.IGNORED

    /**
     * For "a.jpg, ,b.jpg" this gives [a.jpg, b.jpg]; an empty images string gives an empty list.
     */
    val imageUrls: List<String>
        get() = images.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
