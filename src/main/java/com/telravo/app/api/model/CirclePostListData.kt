/*
 * Pairs a list of CirclePostItem entries with a Long total; absent fields decode as an empty list
 * and zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CirclePostListData(
    val list: List<CirclePostItem> = emptyList(),
    val total: Long = 0
)
