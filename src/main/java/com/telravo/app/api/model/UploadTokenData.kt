package com.telravo.app.api.model

import kotlinx.serialization.Serializable

// --- File Upload Token ---

@Serializable
data class UploadTokenData(
    val uploadType: String = "oss",
    val signature: String = "",
    val policy: String = "",
    val accessKey: String = "",
    val fileKey: String = "",
    val filePath: String = "",
    val serverUrl: String = "",
)
