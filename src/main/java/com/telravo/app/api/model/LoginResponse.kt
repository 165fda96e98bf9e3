/*
 * Models a login reply decoded with kotlinx.serialization; every field has a default, so keys
 * missing from the payload still decode.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * An absent "banned" decodes as "N", so isBanned is false, while an absent "phoneBound" decodes as
 * "Y", so isPhoneBound is true.
 */
@Serializable
data class LoginResponse(
    val token: String = "",
    val shopToken: String = "",
    val banned: String = "N",
    val phoneBound: String = "Y",
    val needDeviceAuth: Boolean = false,
    val deviceAuthTicket: String = "",
    val appealApproved: AppealApprovedInfo? = null,
    val profileCompleted: Boolean = true,
    val setupRequired: Boolean = false
) {
    // "Y"、"true"、"1" 均视为已封禁
    val isBanned: Boolean
        get() = banned == "Y" || banned == "true" || banned == "1"

    // "Y"、"true"、"1" 均视为已绑定手机
    val isPhoneBound: Boolean
        get() = phoneBound == "Y" || phoneBound == "true" || phoneBound == "1"
}
