/*
 * Outcome of the meta-info bridge call: either the collected metaInfo string or a user-facing
 * failure message.
 */
package com.telravo.app.core.faceverify

sealed interface FaceMetaInfoResult {
    data class Success(val metaInfo: String) : FaceMetaInfoResult
    data class Failed(val message: String) : FaceMetaInfoResult
}
