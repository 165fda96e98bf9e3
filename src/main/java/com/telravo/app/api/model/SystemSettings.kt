package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 系统设置数据类
 * 供前端各页面使用的管理员可配置开关
 */
@Serializable
data class SystemSettings(
    @SerialName("admin_captcha") val adminCaptcha: Int = 866,
    @SerialName("allow_custom_emoji_upload") val allowCustomEmojiUpload: Boolean = true,
    @SerialName("allow_send_link") val allowSendLink: Boolean = true,
    @SerialName("allow_send_qrcode") val allowSendQrcode: Boolean = true,
    @SerialName("balance_switch") val balanceSwitch: Boolean = true,
    val beian: String = "",
    @SerialName("contacts_switch") val contactsSwitch: Boolean = true,
    @SerialName("delete_wait_days") val deleteWaitDays: Int = 7,
    @SerialName("drama_ad_episodes") val dramaAdEpisodes: Int = 10,
    @SerialName("drama_free_episodes") val dramaFreeEpisodes: Int = 10,
    @SerialName("drama_switch") val dramaSwitch: Boolean = false,
    @SerialName("friend_apply_daily_limit") val friendApplyDailyLimit: Int = 100,
    @SerialName("group_apply_daily_limit") val groupApplyDailyLimit: Int = 30,
    @SerialName("hold_card") val holdCard: Boolean = true,
    @SerialName("mall_switch") val mallSwitch: Boolean = false,
    @SerialName("shop_groupbuy_swap") val shopGroupBuySwap: Boolean = false,
    @SerialName("message_recall_minutes") val messageRecallMinutes: Int = 15,
    @SerialName("project_name") val projectName: String = "",
    @SerialName("push_hook") val pushHook: String = "",
    @SerialName("red_packet_delay_enabled") val redPacketDelayEnabled: Boolean = true,
    @SerialName("red_packet_delay_minutes") val redPacketDelayMinutes: Int = 0,
    @SerialName("red_packet_max_amount") val redPacketMaxAmount: Int = 500,
    @SerialName("reg_nickname") val regNickname: String = "",
    @SerialName("register_enabled") val registerEnabled: Boolean = true,
    @SerialName("screenshot_enabled") val screenshotEnabled: Boolean = true,
    @SerialName("sensitive_word_list") val sensitiveWordList: List<String> = emptyList(),
    @SerialName("sensitive_word_patterns") val sensitiveWordPatterns: String = "",
    @SerialName("share_url") val shareUrl: String = "",
    @SerialName("sms_mode") val smsMode: Boolean = true,

    @SerialName("captcha_enabled") val captchaEnabled: Boolean = false,
    @SerialName("vip_detail_image") val vipDetailImage: String = "",
    @SerialName("vip_group_chat_member_duration") val vipGroupChatMemberDuration: Int = 5,
    @SerialName("vip_group_chat_time") val vipGroupChatTime: Int = 5,
    @SerialName("vip_price") val vipPrice: Int = 10,
    @SerialName("vip_recharge_switch") val vipRechargeSwitch: Boolean = false,
    @SerialName("vip_limit_enabled") val vipLimitEnabled: Boolean = false,
    @SerialName("vip_level_exp_step") val vipLevelExpStep: Int = 100,
    @SerialName("vip_voice_call_enabled") val vipVoiceCallEnabled: Boolean = true,
    @SerialName("vip_read_receipt_enabled") val vipReadReceiptEnabled: Boolean = true,
    @SerialName("vip_max_group_count") val vipMaxGroupCount: Int = 500,
    @SerialName("vip_message_max_length") val vipMessageMaxLength: Int = 0,
    @SerialName("non_vip_voice_call_disabled") val nonVipVoiceCallDisabled: Boolean = false,
    @SerialName("non_vip_video_call_disabled") val nonVipVideoCallDisabled: Boolean = false,
    @SerialName("normal_user_video_max_seconds") val normalUserVideoMaxSeconds: Int = 60,

    @SerialName("coin_wallet_enabled") val coinWalletEnabled: Boolean = true,
    @SerialName("gift_exchange_coin_enabled") val giftExchangeCoinEnabled: Boolean = false,
    @SerialName("gift_tip_enabled") val giftTipEnabled: Boolean = true,
    @SerialName("gift_switch") val giftSwitch: Boolean = true,
    @SerialName("nsfw_detection_switch") val nsfwDetectionSwitch: Boolean = true,
    @SerialName("circle_enabled") val circleEnabled: Boolean = true,
    @SerialName("circle_boost_enabled") val circleBoostEnabled: Boolean = true,
    @SerialName("circle_bid_enabled") val circleBidEnabled: Boolean = true,
    @SerialName("circle_share_icons") val circleShareIcons: CircleShareIconSettings = CircleShareIconSettings(),
    @SerialName("guest_browsing_enabled") val guestBrowsingEnabled: Boolean = true,
    @SerialName("circle_boost_tiers") val circleBoostTiers: List<com.telravo.app.api.model.CircleBoostTier> = emptyList(),
    @SerialName("ai_voice_enabled") val aiVoiceEnabled: Boolean = true,
    @SerialName("wechat_login_enabled") val wechatLoginEnabled: Boolean = false,
    @SerialName("douyin_login_enabled") val douyinLoginEnabled: Boolean = false,
    val watermark: String = "",
    @SerialName("customer_service") val customerService: CustomerServiceSettings = CustomerServiceSettings(),

    // 店铺/团购页图标 + 消息页图标
    @SerialName("shop_icons") val shopIcons: ShopIconSettings = ShopIconSettings(),
    @SerialName("message_icons") val messageIcons: MessageIconSettings = MessageIconSettings(),

    // 店铺页整体背景渐变
    @SerialName("shop_header_gradient") val shopHeaderGradient: GroupBuyCategoryGradient? = null,
)
