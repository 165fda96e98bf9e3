/*
 * A distance filter choice: a distance in meters with its display label.
 */
package com.telravo.app.features.groupbuy

data class GroupBuyDistanceOption(
    val meters: Int,
    val label: String,
)
