/*
 * Reports the outcome of an asset write; only ok is required, and asset defaults to null.
 */
package com.telravo.app.api.model

data class AiRoleAssetWriteResult(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    val asset: AiRoleAsset? = null,
)
