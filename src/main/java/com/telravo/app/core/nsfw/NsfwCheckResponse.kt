package com.telravo.app.core.nsfw

/**
 * Response from NSFW check.
 */
data class NsfwCheckResponse(
    val passed: Boolean,
    val reason: String = "",
    val remoteConfirmed: Boolean = false,
)
