/*
 * Describes one merchant account decoded from JSON; every field has a default, so missing keys
 * decode to empty strings, zero or null.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantAccountSummary(
    val id: String = "",
    val name: String = "",
    val mobile: String = "",
    val role: String = "",
    val status: Int = 0,
    @SerialName("store_scope")
    val storeScope: String = "",
    @SerialName("last_login_time")
    val lastLoginTime: String? = null,
) {
    /**
     * True only for the exact, case-sensitive owner or manager role; verifier, finance or any
     * other string gives false.
     */
    val canManage: Boolean
        get() = role == ROLE_OWNER || role == ROLE_MANAGER

    companion object {
        const val ROLE_OWNER = "owner"
        const val ROLE_MANAGER = "manager"
        const val ROLE_VERIFIER = "verifier"
        const val ROLE_FINANCE = "finance"
    }
}
