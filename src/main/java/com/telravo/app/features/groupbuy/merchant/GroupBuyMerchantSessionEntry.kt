package com.telravo.app.features.groupbuy.merchant

import com.telravo.app.core.util.currentTimeMillis
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商户会话条目。
 *
 * 缺省字段走默认值。
 *
 * @property id 会话 id。
 * @property label 用户标签（可空），显示名优先使用。
 * @property merchantName 商家名，label 为空时作为显示名。
 * @property role 角色。
 * @property token 会话令牌。
 * @property expireAt 过期绝对时间，单位 **秒**。
 * @property accountId 账号 id。
 * @property linkId 绑定 id。
 * @property merchantId 商家 id。
 * @property isDelegate 是否代管门店（影响默认显示名）。
 */
@Serializable
data class GroupBuyMerchantSessionEntry(
    val id: String = "",
    val label: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    val role: String = "",
    val token: String = "",
    @SerialName("expire_at") val expireAt: Long = 0L,
    @SerialName("account_id") val accountId: String = "",
    @SerialName("link_id") val linkId: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("is_delegate") val isDelegate: Boolean = false,
) {
    /** 显示名（label > merchantName > 默认文案）。 */
    val displayName: String get() = label.ifBlank { merchantName.ifBlank { if (isDelegate) "代管门店" else "团购商家" } }

    /** token 仍然有效（距过期还有 60s+）。 */
    fun isValid(nowSeconds: Long = currentTimeMillis() / 1000): Boolean =
        token.isNotEmpty() && expireAt > 0 && nowSeconds < expireAt - GroupBuyMerchantSession.CLOCK_MARGIN_SECONDS
}
