/*
 * Wraps banners under a "list" key, which decodes as empty when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyBannerList(
    val list: List<GroupBuyBanner> = emptyList(),
)
