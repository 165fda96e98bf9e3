/*
 * Serializable profile review state; absent keys decode as status "pending", no fields and a null
 * submittedAt.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileReview(
    val status: String = "pending",
    val fields: List<String> = emptyList(),
    val submittedAt: String? = null,
)
