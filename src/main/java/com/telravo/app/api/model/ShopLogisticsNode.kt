/*
 * One logistics step; absent keys take the defaults, and time stays null when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopLogisticsNode(
    val title: String = "",
    val desc: String = "",
    val time: String? = null,
    val done: Boolean = false,
)
