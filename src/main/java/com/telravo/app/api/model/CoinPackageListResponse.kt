/*
 * Serializable coin package list payload; an absent list decodes as empty.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CoinPackageListResponse(
    val list: List<CoinPackageItem> = emptyList()
)
