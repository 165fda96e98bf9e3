/*
 * Serializable profile-edit outcome; absent keys decode as status "none" and an empty fields list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileEditResult(
    val status: String = "none",
    val fields: List<String> = emptyList(),
)
