/*
 * Serializable model of a group-buy channel's settings, mapping snake_case JSON keys through
 * @SerialName onto a service phone, a gift expiry in minutes and icon strings.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a payload missing any key still decodes, giving an enabled
 * channel, empty strings and zero expiry minutes.
 */
@Serializable
data class GroupBuyChannelConfig(
    @SerialName("channel_enabled") val channelEnabled: Boolean = true,
    @SerialName("service_phone") val servicePhone: String = "",
    @SerialName("gift_expire_minutes") val giftExpireMinutes: Int = 0,
    // 功能图标
    @SerialName("icon_my_orders") val iconMyOrders: String = "",
    @SerialName("icon_voucher") val iconVoucher: String = "",
    @SerialName("icon_share") val iconShare: String = "",
    @SerialName("icon_favorite") val iconFavorite: String = "",
    @SerialName("icon_service") val iconService: String = "",
    @SerialName("icon_scan") val iconScan: String = "",
    @SerialName("icon_profile_qr") val iconProfileQr: String = "",
    @SerialName("icon_all_categories") val iconAllCategories: String = "",
    @SerialName("icon_more_channel") val iconMoreChannel: String = ""
)
