/*
 * Holds one provider account decoded from JSON, with defaults on every field so absent keys still
 * decode, and derives permission flags by exact, case-sensitive comparison of the role string.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderAccountSummary(
    val id: String = "",
    val name: String = "",
    val mobile: String = "",
    val role: String = "",
    val status: Int = 0,
    @SerialName("bound_app")
    val boundApp: Boolean = false,
    @SerialName("last_login_time")
    val lastLoginTime: String? = null,
) {
    val isOwner: Boolean
        get() = role == ROLE_OWNER

    /**
     * The owner passes all three checks; a manager may extend but not write finance, finance the
     * reverse; viewer or any unlisted role gets false from each.
     */
    val canExtend: Boolean
        get() = role == ROLE_OWNER || role == ROLE_MANAGER

    val canFinanceWrite: Boolean
        get() = role == ROLE_OWNER || role == ROLE_FINANCE

    companion object {
        const val ROLE_OWNER = "owner"
        const val ROLE_MANAGER = "manager"
        const val ROLE_FINANCE = "finance"
        const val ROLE_VIEWER = "viewer"
    }
}
