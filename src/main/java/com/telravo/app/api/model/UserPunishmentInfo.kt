/*
 * Holds one punishment record decoded from JSON, giving its end both as text and as a Unix number.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to an empty string, 0 or false.
 */
@Serializable
data class UserPunishmentInfo(
    val type: String = "",
    val reason: String = "",
    @SerialName("end_time") val endTime: String = "",
    @SerialName("end_unix") val endUnix: Long = 0,
    val permanent: Boolean = false,
)
