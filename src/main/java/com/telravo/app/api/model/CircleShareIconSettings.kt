/*
 * Five string settings read from JSON keys of the same names; each stays empty when its key is
 * absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CircleShareIconSettings(
    val boost: String = "",
    val bid: String = "",
    val dm: String = "",
    val group: String = "",
    val report: String = "",
)
