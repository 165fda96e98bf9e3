/*
 * Models a decoded pay-password check reply; a missing key decodes as false.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckPayPassResponse(
    @SerialName("has_pay_password")
    val hasPayPassword: Boolean = false
)
