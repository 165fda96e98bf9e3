/*
 * Holds one comparison row: a benefit's non-VIP text and its VIP text.
 */
package com.telravo.app.features.profile.vip

data class VipBenefitRow(
    val title: String,
    val normalText: String,
    val vipText: String
)
