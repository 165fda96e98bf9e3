/*
 * Holds everything the chat screen needs to show one message as a single immutable value: common
 * fields for identity, sender, timing and delivery state, plus one optional field for each kind of
 * rich content. Which payload fields are filled is not enforced by the type, so code that reads it
 * must null-check them rather than rely on contentType alone. Red packet claim, exhaustion, expiry
 * and refund flags and the claimed amount live beside redPacketInfo, not inside it, so they can
 * change without touching the payload.
 */
package com.telravo.app.features.chat

import com.telravo.app.features.airole.share.AiRoleSharePayload
import com.telravo.app.features.bubblecircle.CirclePostSharePayload
import com.telravo.app.features.chat.contactcard.ContactCardPayload
import com.telravo.app.features.chat.location.LocationPayload
import com.telravo.app.features.chat.productshare.ProductSharePayload
import com.telravo.app.features.chat.quote.QuoteMessagePayload
import com.telravo.app.features.chat.shoporder.ShopOrderSharePayload
import com.telravo.app.features.drama.DramaSharePayload
import com.telravo.app.features.gift.GiftMessagePayload
import com.telravo.app.features.groupbuy.share.GroupBuySharePayload
import com.telravo.app.features.notification.BusinessNotificationPayload
import com.telravo.app.features.notification.GiftNotificationCardPayload
import com.telravo.app.features.notification.SystemBroadcastPayload
import com.telravo.app.features.redpacket.RedPacketPayload
import com.telravo.app.features.reward.RewardPayload
import com.telravo.app.features.transfer.TransferPayload

/**
 * Only clientMsgID, contentType, isSelf, sendTime and status must be given; every other field
 * defaults to an empty string, zero, false, null or an empty list. Being a data class, equality
 * and hashCode cover every property, and updates such as a new uploadProgress are made with copy,
 * giving a new instance that is not equal to the old one. The three group-buy share fields share
 * one payload type, so the property that holds it is the only thing telling a deal, voucher or
 * order share apart.
 */
data class MessageItemUI(
    val clientMsgID: String,
    val serverMsgID: String = "",
    val seq: Long = 0,
    val contentType: Int,
    val isSelf: Boolean,
    val text: String = "",
    val senderNickname: String = "",
    val senderFaceUrl: String = "",
    val senderUserID: String = "",
    val senderBubbleId: String = "",
    val senderIsVip: Boolean = false,
    val senderVipLevel: Long = 0L,
    val senderIsPrettyNumber: Boolean = false,
    val sendTime: Long,
    val status: Int,
    val isRead: Boolean = false,
    val isGroup: Boolean = false,
    val giftInfo: GiftMessagePayload? = null,
    val giftNotificationInfo: GiftNotificationCardPayload? = null,
    val businessNotificationInfo: BusinessNotificationPayload? = null,
    val pictureInfo: MessagePictureInfo? = null,
    val voiceInfo: MessageVoiceInfo? = null,
    val videoInfo: MessageVideoInfo? = null,
    val quoteInfo: QuoteMessagePayload? = null,
    val uploadProgress: Int = 0,
    val mergeRecordTitle: String = "",
    val mergeRecordItems: List<MergeRecordItem> = emptyList(),
    val redPacketInfo: RedPacketPayload? = null,
    val systemBroadcastInfo: SystemBroadcastPayload? = null,
    val redPacketClaimed: Boolean = false,
    val redPacketExhausted: Boolean = false,
    val redPacketExpired: Boolean = false,
    val redPacketRefunded: Boolean = false,
    val redPacketClaimAmount: Long = 0L,
    val transferInfo: TransferPayload? = null,
    val locationInfo: LocationPayload? = null,
    val contactCardInfo: ContactCardPayload? = null,
    val circlePostShareInfo: CirclePostSharePayload? = null,
    val productShareInfo: ProductSharePayload? = null,
    val aiRoleShareInfo: AiRoleSharePayload? = null,
    val shopOrderShareInfo: ShopOrderSharePayload? = null,
    val groupBuyDealShareInfo: GroupBuySharePayload? = null,
    val groupBuyVoucherShareInfo: GroupBuySharePayload? = null,
    val groupBuyOrderShareInfo: GroupBuySharePayload? = null,
    val dramaShareInfo: DramaSharePayload? = null,
    val rewardInfo: RewardPayload? = null,
    val atUserList: List<String> = emptyList(),
    val atUserNicknames: List<String> = emptyList(),
    val isAtSelf: Boolean = false,
    val rtcCallData: String = "",
    val emojiUrl: String = "",
)
