/*
 * Models one link between a requesting merchant and a target merchant's store, decoded from
 * snake_case JSON keys through kotlinx.serialization. Every field has a default, so absent keys
 * become blank strings, status 0 or null times.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the constructor properties are serialized; the getters below have no backing field and are
 * recomputed on each access.
 */
@Serializable
data class GroupBuyMerchantStoreLink(
    val id: String = "",
    @SerialName("requester_merchant_id")
    val requesterMerchantId: String = "",
    @SerialName("requester_merchant_name")
    val requesterMerchantName: String = "",
    @SerialName("target_merchant_id")
    val targetMerchantId: String = "",
    @SerialName("target_merchant_name")
    val targetMerchantName: String = "",
    @SerialName("target_store_id")
    val targetStoreId: String = "",
    @SerialName("target_store_name")
    val targetStoreName: String = "",
    @SerialName("target_store_code")
    val targetStoreCode: String = "",
    @SerialName("invite_code")
    val inviteCode: String = "",
    @SerialName("invite_store_name")
    val inviteStoreName: String = "",
    val status: Int = 0,
    @SerialName("status_text")
    val statusText: String = "",
    @SerialName("delegate_account_id")
    val delegateAccountId: String = "",
    val remark: String = "",
    @SerialName("expire_time")
    val expireTime: String? = null,
    @SerialName("respond_time")
    val respondTime: String? = null,
    @SerialName("create_time")
    val createTime: String? = null
) {
    /**
     * Server-sent statusText wins; if it is blank or whitespace, the label comes from the numeric
     * status, e.g. status 0 with no text uses text(0).
     */
    val statusLabel: String
        get() = statusText.ifBlank { GroupBuyMerchantStoreLinkStatus.text(status) }

    /**
     * The invite's store name wins over the target store name; if both are blank the result is an
     * empty string.
     */
    val displayStoreName: String
        get() = inviteStoreName.ifBlank { targetStoreName }

    // Switching needs status 20 and a delegate account to switch to
    val canSwitch: Boolean
        get() = status == GroupBuyMerchantStoreLinkStatus.ACCEPTED && delegateAccountId.isNotBlank()
}
