/*
 * Serializable notification element: the notification's JSON detail.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMNotificationElem(
    val detail: String = ""
)
