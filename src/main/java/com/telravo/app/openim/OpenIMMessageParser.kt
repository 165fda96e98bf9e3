/*
 * Turns raw message JSON into OpenIMMessageInfo values and then into one-line preview strings for
 * chat lists and notifications. The parse entry points decode single messages, plain lists and
 * paged lists, and each one passes every decoded message through promoteCustomMessageType. That
 * step rewrites the generic custom type and the chat-record type into local contentType codes,
 * which are the codes the text branches expect. extractText then dispatches on contentType,
 * decoding feature payloads or delegating codes of 1000 and above to extractNotificationText.
 * extractTextFallback works only on the raw string with regexes and substring checks, for cases
 * where no decoded message is available. All parsing shares one Json instance, and every method
 * returns a default or placeholder text instead of throwing.
 */
package com.telravo.app.openim

import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.airole.share.AiRoleSharePayload
import com.telravo.app.features.bubblecircle.CirclePostSharePayload
import com.telravo.app.features.chat.contactcard.ContactCardPayload
import com.telravo.app.features.chat.productshare.ProductSharePayload
import com.telravo.app.features.chat.quote.QuoteMessagePayload
import com.telravo.app.features.chat.shoporder.ShopOrderSharePayload
import com.telravo.app.features.drama.DramaSharePayload
import com.telravo.app.features.gift.GiftMessagePayload
import com.telravo.app.features.group.GroupConfigNoticeFormatter
import com.telravo.app.features.groupbuy.share.GroupBuySharePayload
import com.telravo.app.features.notification.GiftNotificationCardPayload
import com.telravo.app.features.notification.SystemBroadcastPayload
import com.telravo.app.features.redpacket.RedPacketClaimNotifyPayload
import com.telravo.app.features.redpacket.RedPacketPayload
import com.telravo.app.features.reward.RewardPayload
import com.telravo.app.features.transfer.TransferPayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stateless singleton; its only state is the shared Json configuration and the precompiled mention
 * regex, so its methods can be called from any caller without setup.
 */
object OpenIMMessageParser {

    /**
     * Shared by every decode in the object: unknown keys are skipped, lenient mode accepts loosely
     * quoted input, and coerceInputValues replaces explicit nulls or unknown enum values with
     * property defaults instead of failing the whole message.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    // region 基础解析

    fun parseMessage(data: String?): OpenIMMessageInfo? {
        // Null, empty and whitespace-only input all return null without attempting a decode.
        if (data.isNullOrBlank()) return null
        return try {
            // Promotion runs right after decoding, so callers never see contentType 107, or 110
            // for a recognised businessType.
            json.decodeFromString<OpenIMMessageInfo>(data).promoteCustomMessageType()
        } catch (e: Exception) {
            // Only the first 200 characters of the raw input are logged, and only in debug builds;
            // the failure itself is swallowed and reported as null.
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析消息失败: ${e.message}, raw=${data.take(200)}")
            null
        }
    }

    /**
     * All-or-nothing: one malformed element makes the whole decode throw and the method returns an
     * empty list; use parseAdvancedMessageList when partial results are wanted.
     */
    fun parseMessageList(data: String?): List<OpenIMMessageInfo> {
        if (data.isNullOrBlank()) return emptyList()
        return try {
            // Each decoded element is promoted individually, keeping the list order.
            json.decodeFromString<List<OpenIMMessageInfo>>(data).map { it.promoteCustomMessageType() }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析消息列表失败: ${e.message}, raw=${data.take(200)}")
            emptyList()
        }
    }

    /**
     * 自定义消息子类型提升：
     * contentType=110 (custom) 的真实业务类别只能从 customElem.data.businessType 取到。
     * 命中已知业务类型时，把 contentType 替换为本地定义的协议码，
     * 让后续所有 contentType 分支能统一处理；未命中则保持原样。
     */
    private fun OpenIMMessageInfo.promoteCustomMessageType(): OpenIMMessageInfo {
        // 107 聊天记录统一走 203
        if (contentType == 107) {
            // The rewritten copy is returned immediately, so a 107 message never reaches the
            // custom-type lookup below.
            return copy(contentType = 203)
        }
        // Every type other than 110 (and 107 above) passes through unchanged, as the same
        // instance.
        if (contentType != 110 /* CUSTOM */) return this
        // A missing customElem and a null data both collapse to an empty string and leave the
        // message unchanged.
        val rawData = customElem?.data.orEmpty()
        if (rawData.isEmpty()) return this
        // The data must be a JSON object with a primitive businessType; a non-object payload,
        // invalid JSON or an object businessType throws inside runCatching, gives null, and
        // returns the message unchanged.
        val businessType = runCatching {
            json.parseToJsonElement(rawData).jsonObject["businessType"]?.jsonPrimitive?.content
        }.getOrNull() ?: return this

        // Unlisted businessType values return the original message. For example, businessType
        // "TRANSFER_SEND" yields a copy with contentType 206, and "EMOJI" maps onto 115 so it
        // shares the plain 115 branch in extractText.
        val targetContentType = when (businessType) {
            "GROUP_CONFIG_CHANGED" -> 200
            "GIFT_SEND" -> 201
            "QUOTE_MESSAGE" -> 202
            "EMOJI" -> 115
            "GIFT_NOTIFICATION_CARD" -> 204
            "RED_PACKET_SEND" -> 205
            "TRANSFER_SEND" -> 206
            "CONTACT_CARD_SEND" -> 207
            "RED_PACKET_CLAIMED" -> 208
            "REWARD_SEND" -> 209
            "TRANSFER_CLAIMED" -> 211
            "CIRCLE_POST_SHARE" -> 212
            "PRODUCT_SHARE" -> 213
            "AI_ROLE_SHARE" -> 214
            "SHOP_ORDER_SHARE" -> 215
            "GROUPBUY_DEAL_SHARE" -> 216
            "GROUPBUY_VOUCHER_SHARE" -> 217
            "GROUPBUY_ORDER_SHARE" -> 218
            "DRAMA_SHARE" -> 219
            else -> return this
        }
        // copy leaves every other field as decoded, including customElem, so the 2xx branches can
        // still decode the payload from customElem.data.
        return copy(contentType = targetContentType)
    }

    /**
     * 宽容解析：先逐条解析，单条失败跳过而非整体丢弃。
     * 返回 (消息列表, isEnd)
     */
    fun parseAdvancedMessageList(data: String?): Pair<List<OpenIMMessageInfo>, Boolean> {
        // Blank input reports isEnd = true, so a pager reading this stops; a failed parse below
        // reports false instead.
        if (data.isNullOrBlank()) return Pair(emptyList(), true)
        return try {
            // The root must be an object; an array or a primitive root throws and falls to the
            // outer catch.
            val root = json.parseToJsonElement(data).jsonObject
            val messageListElem = root["messageList"]
            // A missing messageList, or one that is not an array, yields an empty list rather than
            // an error.
            val messages = if (messageListElem != null && messageListElem is JsonArray) {
                // mapNotNull drops elements that fail to decode, so one bad message costs only
                // itself; e.g. three entries with the second malformed return two messages.
                messageListElem.jsonArray.mapNotNull { elem ->
                    try {
                        json.decodeFromJsonElement(OpenIMMessageInfo.serializer(), elem).promoteCustomMessageType()
                    } catch (e: Exception) {
                        if (AppConfig.App.debug) println("🟡 [MsgParser] 解析条目失败: ${e.message}")
                        null
                    }
                }
            } else {
                emptyList()
            }
            // isEnd is true only when its text is exactly "true", whether sent as a JSON boolean
            // or as a string; a missing key or any other value gives false.
            val isEnd = root["isEnd"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
            Pair(messages, isEnd)
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析高级消息列表失败: ${e.message}, raw=${data.take(200)}")
            // A failed root parse returns isEnd = false, unlike blank input above.
            Pair(emptyList(), false)
        }
    }

    /** 从消息 rawJson 提取声明的 contentType，缺失返回 null */
    fun declaredContentType(rawJson: String): Int? =
        runCatching { Regex("\"contentType\"\\s*:\\s*(\\d+)").find(rawJson)?.groupValues?.get(1)?.toIntOrNull() }.getOrNull()

    /** 从原始消息JSON中宽松提取预览文本（兜底） */
    fun extractTextFallback(rawJson: String): String {
        // Blank raw text has no preview at all, distinct from the "[消息]" default at the end.
        if (rawJson.isBlank()) return ""
        // declaredContentType takes the first "contentType": number match anywhere in the string,
        // including inside nested objects, and returns null when none is found.
        val ct = declaredContentType(rawJson)
        when (ct) {
            // The capture runs up to the next double quote and is returned as written in the JSON,
            // with no unescaping; no match falls back to the "[文字]" label.
            101 -> return Regex("\"content\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: "[文字]"
            102 -> return "[图片]"
            103 -> return "[语音]"
            104 -> return "[视频]"
            105 -> return "[文件]"
            106 -> return "[@消息]"
            107 -> return "[聊天记录]"
            108 -> return "[名片]"
            109 -> return "[位置]"
            114 -> return "[引用消息]"
            115 -> return "[表情]"
            // 118 to 120 produce an empty preview. 110 and the 2xx codes are not in this when, so
            // they fall through to the substring checks below.
            118, 119, 120 -> return ""
        }
        // Business types are detected as quoted substrings anywhere in the raw text, checked in
        // this order, and the first hit wins.
        if (rawJson.contains("\"RED_PACKET_SEND\"")) {
            // The first "type": number in the whole string picks the label: 3 and 1 have their own
            // labels, and any other value or no match gives the default label.
            val redPacketType = Regex("\"type\"\\s*:\\s*(\\d+)").find(rawJson)?.groupValues?.get(1)?.toIntOrNull()
            val typeLabel = when (redPacketType) { 3 -> "手气红包"; 1 -> "专属红包"; else -> "普通红包" }
            val senderName = Regex("\"senderName\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            // totalAmount is read as integer cents; for example 1888 becomes " ¥18.88". A missing
            // or zero amount omits the amount part entirely.
            val totalAmountCent = Regex("\"totalAmount\"\\s*:\\s*(\\d+)").find(rawJson)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            val amountText = if (totalAmountCent > 0) " ¥${formatAmountPreview(totalAmountCent / 100.0)}" else ""
            return if (senderName.isNotBlank()) "$senderName 发了一个[${typeLabel}]${amountText}" else "[${typeLabel}]${amountText}"
        }
        // This check comes after RED_PACKET_SEND, so a string containing both keys is previewed as
        // a send.
        if (rawJson.contains("\"RED_PACKET_CLAIMED\"")) {
            // 领取通知不生成预览文本
            return ""
        }
        // amount is read as integer cents, like totalAmount above; the preview names only the
        // sender.
        if (rawJson.contains("\"TRANSFER_SEND\"")) {
            val senderNickname = Regex("\"senderNickname\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            @Suppress("UNUSED_VARIABLE")
            val receiverNickname = Regex("\"receiverNickname\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            val amountCent = Regex("\"amount\"\\s*:\\s*(\\d+)").find(rawJson)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            val amountText = if (amountCent > 0) " ¥${formatAmountPreview(amountCent / 100.0)}" else ""
            return if (senderNickname.isNotBlank()) "$senderNickname 向你发起一笔转账$amountText"
            else "发了个转账$amountText"
        }
        // A fixed text with no fields read.
        if (rawJson.contains("\"TRANSFER_CLAIMED\"")) {
            return "转账已领取"
        }
        // The first "giftName" string in the payload is appended when non-empty.
        if (rawJson.contains("\"GIFT_SEND\"")) {
            val giftName = Regex("\"giftName\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return if (giftName.isNotBlank()) "[礼物] $giftName" else "[礼物]"
        }
        // Only the sender nickname is used here; the amount is not shown, unlike the decoded 209
        // branch in extractText.
        if (rawJson.contains("\"REWARD_SEND\"")) {
            val senderNickname = Regex("\"senderNickname\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return if (senderNickname.isNotBlank()) "$senderNickname 向群主打赏" else "[打赏]"
        }
        // Both the bare and the _SEND spelling are accepted.
        if (rawJson.contains("\"CONTACT_CARD\"") || rawJson.contains("\"CONTACT_CARD_SEND\"")) {
            return "[名片]"
        }
        if (rawJson.contains("\"CIRCLE_POST_SHARE\"")) {
            return "[帖子分享]"
        }
        if (rawJson.contains("\"PRODUCT_SHARE\"")) {
            return "[商品分享]"
        }
        if (rawJson.contains("\"AI_ROLE_SHARE\"")) {
            // The first "name" string anywhere in the raw text is taken, which may belong to any
            // nested object that appears first.
            val name = Regex("\"name\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return if (name.isNotBlank()) "[角色] $name" else "[角色分享]"
        }
        if (rawJson.contains("\"SHOP_ORDER_SHARE\"")) {
            // The order number is shown as captured, without formatting.
            val orderNo = Regex("\"orderNo\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return if (orderNo.isNotBlank()) "[订单] $orderNo" else "[订单分享]"
        }
        if (rawJson.contains("\"GROUPBUY_ORDER_SHARE\"")) {
            return "[团购订单]"
        }
        if (rawJson.contains("\"GROUPBUY_VOUCHER_SHARE\"")) {
            return "[团购券]"
        }
        if (rawJson.contains("\"GROUPBUY_DEAL_SHARE\"")) {
            return "[团购套餐]"
        }
        if (rawJson.contains("\"DRAMA_SHARE\"")) {
            // The first "title" string in the raw text is used.
            val dramaTitle = Regex("\"title\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return if (dramaTitle.isNotBlank()) "[短剧] $dramaTitle" else "[短剧分享]"
        }
        if (rawJson.contains("\"GROUP_CONFIG_CHANGED\"")) {
            return "[群设置变更]"
        }
        // Both keys share one generic label.
        if (rawJson.contains("\"QUOTED_MESSAGE\"") || rawJson.contains("\"GIFT_NOTIFICATION\"")) {
            return "[消息]"
        }
        // RTC 通话消息预览（语音/视频通话）
        if (ct == 210 || rawJson.contains("\"rtcCallRecord\"")) {
            // Signalling payloads without a "text" field, or with a blank one, show the voice-call
            // label.
            val desc = Regex("\"text\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return desc.ifBlank { "语音通话" }
        }
        // 信令消息：有 roomID + action 但 contentType 不是 210
        if (rawJson.contains("\"roomID\"") && rawJson.contains("\"action\"")) {
            // A missing callType counts as voice; only the exact value "video" gives the video
            // label.
            val callType = Regex("\"callType\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: "voice"
            val action = Regex("\"action\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            val callLabel = if (callType == "video") "视频通话" else "语音通话"
            return when (action) {
                "invite" -> callLabel
                "accept" -> callLabel
                "reject" -> "已拒绝"
                "hangup" -> "通话已结束"
                else -> callLabel
            }
        }
        // For 1002, notificationName wins over text, and both fall back to the generic
        // system-notice label.
        if (ct == 1002) {
            val notifName = Regex("\"notificationName\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            if (notifName.isNotBlank()) return notifName
            val desc = Regex("\"text\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return desc.ifBlank { "[系统通知]" }
        }
        // The checks from here match lowercase business keys, which come from a different payload
        // shape than the uppercase ones above.
        if (rawJson.contains("\"news_notification\"")) {
            val title = Regex("\"title\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return title.ifBlank { "[荟音公告]" }
        }
        if (rawJson.contains("\"transfer_notification\"")) {
            // A present amount in cents is required for the full sentence; without it, or without
            // a sender name, the generic transfer label is returned.
            val amount = Regex("\"amount\"\\s*:\\s*(\\d+)").find(rawJson)?.groupValues?.get(1)?.toLongOrNull()
            val sender = Regex("\"sender_name\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            val amountText = amount?.let { formatAmountPreview(it / 100.0) }
            return if (sender.isNotBlank() && amountText != null) "[转账] ${sender} 向你转账 ¥$amountText"
            else "[转账通知]"
        }
        // Only the sender name is read; any amount is ignored here.
        if (rawJson.contains("\"red_packet_notification\"")) {
            val sender = Regex("\"sender_name\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return if (sender.isNotBlank()) "[红包] ${sender} 发了一个红包" else "[红包通知]"
        }
        if (rawJson.contains("\"reward_notification\"")) {
            val sender = Regex("\"sender_name\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""
            return if (sender.isNotBlank()) "[打赏] ${sender}" else "[打赏通知]"
        }
        if (rawJson.contains("\"recharge_notification\"")) {
            // The recharge amount may contain a decimal point and is shown as written, not divided
            // by 100, unlike the cent amounts above.
            val amount = Regex("\"amount\"\\s*:\\s*([\\d.]+)").find(rawJson)?.groupValues?.get(1) ?: ""
            return if (amount.isNotBlank()) "[充值] ¥${amount}" else "[充值通知]"
        }
        // Any other code of 1000 or above gets the generic notification label, and anything else,
        // including 110 with an unknown payload, gets "[消息]".
        if (ct != null && ct >= 1000) return "[通知消息]"
        // 普通消息：无法提取文本
        return "[消息]"
    }

    /** 从原始消息JSON中提取 senderNickname，找不到返回空串 */
    fun extractSenderNicknameFromRawJson(rawJson: String): String =
        Regex("\"senderNickname\"\\s*:\\s*\"([^\"]+)\"").find(rawJson)?.groupValues?.get(1) ?: ""

    // endregion

    // region 文本提取

    fun extractText(info: OpenIMMessageInfo, currentUserID: String = ""): String {
        // For text messages, textElem content wins; top-level content is used only when textElem
        // has no text.
        if (info.contentType == 101) {
            // 文本消息：优先取 textElem
            info.textElem?.content?.takeIf { it.isNotEmpty() }?.let { return it }

            // 顶层 content 有文本
            if (!info.content.isNullOrBlank()) {
                // Content that is blank or null was skipped by the check above, so the trim here
                // always yields non-empty text.
                val raw = info.content.trim()
                // 尝试从 content 中提取 JSON 里的 content / text 字段
                if (raw.startsWith("{")) {
                    // Content that looks like a JSON object returns its content field, else its
                    // text field, else an empty string; if it fails to parse, an empty string is
                    // returned rather than the raw text.
                    return runCatching {
                        val obj = json.parseToJsonElement(raw).jsonObject
                        obj["content"]?.jsonPrimitive?.content
                            ?: obj["text"]?.jsonPrimitive?.content
                            ?: ""
                    }.getOrElse { "" }
                }
                // Non-JSON content is returned trimmed. When both sources are empty, control falls
                // into the when, where 101 reaches the else branch and returns textElem content or
                // "".
                return raw
            }
        }

        // Codes 1000 and 1002 are handled before the generic 1000+ else branch so their payload
        // titles can be used.
        when (info.contentType) {
            // For example, a 1000 broadcast that is not a withdrawal goes to
            // extractNotificationText, which matches none of its codes or ranges and returns
            // "[系统消息]".
            1000 -> {
                // 系统广播：仅提现类取标题，其余按通知解析
                val payload = SystemBroadcastPayload.decode(info.content)
                // The payload is decoded from the top-level content, not from customElem; the
                // title falls back to the subtitle when blank.
                if (payload != null && payload.isWithdraw()) {
                    val title = payload.displayTitle.ifBlank { payload.displaySubtitle }
                    if (title.isNotBlank()) return title
                }
                return extractNotificationText(info, currentUserID)
            }
            // Unlike 1000, every decoded 1002 payload with a title or subtitle shows it, and the
            // fallback is a fixed label, not the notification parser.
            1002 -> {
                val payload = SystemBroadcastPayload.decode(info.content)
                if (payload != null) {
                    val title = payload.displayTitle.ifBlank { payload.displaySubtitle }
                    if (title.isNotBlank()) return title
                }
                return "[系统通知]"
            }
            102 -> return "[图片]"
            103 -> return "[语音]"
            104 -> return "[视频]"
            105 -> return "[文件]"
            106 -> {
                // parseAtTextInfo provides the display text and the user IDs that were mentioned,
                // which drive the @我 substitution.
                val atTextInfo = parseAtTextInfo(info.atTextElem)
                if (atTextInfo != null && atTextInfo.text.isNotBlank()) {
                    // @我 的消息显示为 "@我"，而非 "@用户名"
                    val isAtMe = currentUserID.isNotBlank() && atTextInfo.atUserList.contains(currentUserID)
                    // The substitution needs a non-blank currentUserID that appears in atUserList,
                    // so the default empty ID never rewrites mentions.
                    return if (isAtMe) resolveAtSelfText(atTextInfo.text, atTextInfo.atUserList, currentUserID)
                    else atTextInfo.text
                }
                // When the at-text element cannot be read or its text is blank, plain textElem
                // content is used, then the "[@消息]" label.
                return info.textElem?.content?.takeIf { it.isNotEmpty() } ?: "[@消息]"
            }
            107 -> return "[聊天记录]"
            108 -> return "[名片]"
            109 -> return "[位置]"
            // After promotion, only custom messages with no recognised businessType reach this
            // branch.
            110 -> {
                // A missing customElem or data gives an empty string, which fails the RTC check
                // and reaches the description fallback.
                val rawData = info.customElem?.data ?: ""
                // RTC 通话消息：根据 action 显示不同文本
                val isRtcMessage = rawData.contains("\"roomID\"") && rawData.contains("\"action\"")
                // The RTC check is a plain substring test for both keys; the JSON is then parsed
                // separately for each field.
                if (isRtcMessage) {
                    // A parse failure or a missing callType counts as voice; the action mapping
                    // below matches the one in extractTextFallback.
                    val callType = runCatching { json.parseToJsonElement(rawData).jsonObject["callType"]?.jsonPrimitive?.content }.getOrNull() ?: "voice"
                    val action = runCatching { json.parseToJsonElement(rawData).jsonObject["action"]?.jsonPrimitive?.content }.getOrNull() ?: ""
                    val callLabel = if (callType == "video") "视频通话" else "语音通话"
                    return when (action) {
                        "invite" -> callLabel
                        "accept" -> callLabel
                        "reject" -> "已拒绝"
                        "hangup" -> "通话已结束"
                        else -> callLabel
                    }
                }
                // 其他自定义消息
                return info.customElem?.description?.takeIf { it.isNotBlank() } ?: "[自定义消息]"
            }
            // 113 and the 117 to 120 group below all yield an empty preview.
            113 -> return ""
            114 -> return "[引用消息]"
            115 -> return "[表情]"
            117, 118, 119, 120 -> return ""
            // Group setting changes are delegated to GroupConfigNoticeFormatter with the whole
            // message.
            200 -> {
                return GroupConfigNoticeFormatter.resolveDisplayText(info)
            }
            // A payload that fails to decode, or has no gift name, shows only the label.
            201 -> {
                val dataStr = info.customElem?.data
                val payload = GiftMessagePayload.decode(dataStr)
                val giftName = payload?.giftName ?: ""
                return if (giftName.isNotBlank()) "[礼物] $giftName" else "[礼物]"
            }
            // The quoted reply text itself is shown, with the label only when it is blank.
            202 -> {
                val payload = QuoteMessagePayload.decode(info.customElem?.data)
                val text = payload?.text ?: ""
                return text.ifBlank { "[引用消息]" }
            }
            // 聊天记录：优先显示 mergeElem.title，取不到时显示 "[聊天记录]"
            203 -> {
                // parseMergeTitle returns "" for a missing or non-object mergeElem, which falls
                // back to the label.
                val title = parseMergeTitle(info.mergeElem)
                return title.takeIf { it.isNotBlank() } ?: "[聊天记录]"
            }
            204 -> {
                val dataStr = info.customElem?.data
                val payload = GiftNotificationCardPayload.decode(dataStr)
                val giftName = payload?.giftName ?: ""
                return if (giftName.isNotBlank()) "[礼物通知] $giftName" else "[礼物通知]"
            }
            // Red packets: type 3 and 1 have their own labels and anything else, including a
            // failed decode, uses the default label.
            205 -> {
                val dataStr = info.customElem?.data
                val payload = RedPacketPayload.decode(dataStr)
                val typeText = when (payload?.type) {
                    3 -> "手气红包"
                    1 -> "专属红包"
                    else -> "普通红包"
                }
                val senderName = payload?.senderNickname.orEmpty()
                // totalAmount is in cents; for example 500 gives " ¥5.00", while a zero or missing
                // amount adds nothing.
                val amountStr = payload?.totalAmount?.let { amount ->
                    val yuan = amount / 100.0
                    if (amount > 0) " ¥${formatAmountPreview(yuan)}" else ""
                } ?: ""
                // The sender sees their blessing text, and others see the sender's nickname. With
                // the default empty currentUserID, only a message whose sendID is also empty takes
                // the self branch.
                val isSelf = info.sendID == currentUserID
                if (isSelf) {
                    val blessing = payload?.blessing.orEmpty()
                    return if (blessing.isNotBlank()) "[${typeText}] ${blessing}${amountStr}" else "[${typeText}]${amountStr}"
                } else {
                    if (senderName.isNotBlank()) return "$senderName 发了一个[${typeText}]${amountStr}"
                    return "[${typeText}]${amountStr}"
                }
            }
            // Transfers use the same self check: the sender sees the receiver's nickname, and the
            // receiver sees the sender's.
            206 -> {
                val dataStr = info.customElem?.data
                val payload = TransferPayload.decode(dataStr)
                val senderNickname = payload?.senderNickname.orEmpty()
                val receiverNickname = payload?.receiverNickname.orEmpty()
                val amountStr = payload?.amount?.let { amount ->
                    if (amount > 0) " ¥${formatAmountPreview(amount / 100.0)}" else ""
                } ?: ""
                val isSelf = info.sendID == currentUserID
                return if (isSelf) {
                    if (receiverNickname.isNotBlank()) "我向${receiverNickname} 发起一笔转账${amountStr}"
                    else "我发起了转账${amountStr}"
                } else {
                    if (senderNickname.isNotBlank()) "$senderNickname 向你发起一笔转账${amountStr}"
                    else "发了个转账${amountStr}"
                }
            }
            207 -> {
                val payload = ContactCardPayload.decode(info.customElem?.data)
                val nickname = payload?.cardNickname ?: ""
                return if (nickname.isNotBlank()) "[名片] $nickname" else "[名片]"
            }
            // Red packet claim notices are shown only to the packet's sender; everyone else, and
            // any payload that fails to decode, gets an empty string.
            208 -> {
                val payload = RedPacketClaimNotifyPayload.decode(info.customElem?.data)
                if (payload == null) return ""
                if (payload.senderUserID.isNullOrBlank() || payload.senderUserID != currentUserID) return ""
                // A null or blank claimer nickname falls back to a generic "someone" word.
                val claimerNick = payload.claimerNickname.takeIf { !it.isNullOrBlank() } ?: "有人"
                return "\uD83E\uDDE7${claimerNick}收了你的红包"
            }
            209 -> {
                val dataStr = info.customElem?.data
                val payload = RewardPayload.decode(dataStr)
                val senderNickname = payload?.senderNickname.orEmpty()
                // A missing amount counts as 0 and still shows "¥0.00" when a sender name is
                // present, because formatAmountPreview returns "0.00" for zero.
                val yuan = (payload?.amount ?: 0L) / 100.0
                return if (senderNickname.isNotBlank()) {
                    "$senderNickname 向群主打赏 ¥${formatAmountPreview(yuan)}"
                } else {
                    "[打赏]"
                }
            }
            // 语音通话消息展示"语音通话"
            210 -> {
                // Order of preference is textElem content, then top-level content when textElem is
                // blank, then the fixed voice-call label; a null textElem skips straight to the
                // label.
                val text = info.textElem?.content?.let { content ->
                    content.ifBlank { info.content.ifBlank { "语音通话" } }
                } ?: "语音通话"
                return text
            }
            // A fixed text; the payload is not read.
            211 -> {
                return "转账已领取"
            }
            212 -> {
                // The 212 to 219 share branches below each decode their own payload type from
                // customElem.data and fall back to a fixed label when the display field is missing
                // or blank.
                val payload = CirclePostSharePayload.decode(info.customElem?.data)
                val username = payload?.username ?: ""
                return if (username.isNotBlank()) "[分享] $username 的帖子" else "[帖子分享]"
            }
            213 -> {
                val payload = ProductSharePayload.decode(info.customElem?.data)
                val productName = payload?.productName ?: ""
                return if (productName.isNotBlank()) "[商品] $productName" else "[商品分享]"
            }
            214 -> {
                val payload = AiRoleSharePayload.decode(info.customElem?.data)
                val roleName = payload?.name ?: ""
                return if (roleName.isNotBlank()) "[角色] $roleName" else "[角色分享]"
            }
            215 -> {
                val payload = ShopOrderSharePayload.decode(info.customElem?.data)
                val orderNo = payload?.orderNo ?: ""
                return if (orderNo.isNotBlank()) "[订单] $orderNo" else "[订单分享]"
            }
            // 216, 217 and 218 decode the same GroupBuySharePayload and differ only in their
            // label.
            216 -> {
                val payload = GroupBuySharePayload.decode(info.customElem?.data)
                val title = payload?.title ?: ""
                return if (title.isNotBlank()) "[团购套餐] $title" else "[团购套餐]"
            }
            217 -> {
                val payload = GroupBuySharePayload.decode(info.customElem?.data)
                val title = payload?.title ?: ""
                return if (title.isNotBlank()) "[团购券] $title" else "[团购券]"
            }
            218 -> {
                val payload = GroupBuySharePayload.decode(info.customElem?.data)
                val title = payload?.title ?: ""
                return if (title.isNotBlank()) "[团购订单] $title" else "[团购订单]"
            }
            219 -> {
                val payload = DramaSharePayload.decode(info.customElem?.data)
                val title = payload?.title ?: ""
                return if (title.isNotBlank()) "[短剧] $title" else "[短剧分享]"
            }
            else -> {
                // 1000 以上为通知类消息
                if (info.contentType >= 1000) {
                    return extractNotificationText(info, currentUserID)
                }
                // Types below 1000 that have no branch, including 101 when both text sources were
                // empty, return textElem content or an empty string.
                return info.textElem?.content ?: ""
            }
        }
    }

    /**
     * 解析通知消息文本
     */
    private fun extractNotificationText(info: OpenIMMessageInfo, currentUserID: String = ""): String {
        // 1101-1104: RTC 通话通知
        if (info.contentType == 1101) {
            // 通话邀请通知
            return extractRtcCallPreview(info)
        }
        // 1102 to 1104 are fixed labels; only 1101 inspects content for the call type.
        if (info.contentType == 1102) return "[通话已接听]"
        if (info.contentType == 1103) return "[通话已拒绝]"
        if (info.contentType == 1104) return "[通话已挂断]"

        // 好友相关通知 (1201-1210)
        if (info.contentType == 1201) {
            // 对方添加了你 / 你添加了对方
            if (info.sendID != currentUserID) {
                // A blank sender nickname falls back to a generic "the other side" word; the
                // current user's own 1201 shows a fixed sentence.
                return "${info.senderNickname.takeIf { it.isNotBlank() } ?: "对方"}已添加您为好友"
            }
            return "你已添加对方为好友"
        }
        if (info.contentType == 1202) return "[好友申请已拒绝]"
        if (info.contentType == 1203) return "[好友申请]"
        if (info.contentType == 1204) return "[已添加好友]"
        if (info.contentType == 1205) return "[已删除好友]"
        if (info.contentType == 1206) return "[好友备注已修改]"
        if (info.contentType == 1207) return "[拉黑通知]"
        if (info.contentType == 1208) return "[移除黑名单]"
        if (info.contentType == 1209) return "[好友信息已更新]"
        if (info.contentType == 1210) return "[好友信息批量更新]"

        // 会话/用户相关 (1300-1307)
        if (info.contentType == 1300) return "[会话设置变更]"
        // 1301 and 1302 have no branch here and end up in the 1300..1399 range below.
        if (info.contentType == 1303) return "[个人信息已更新]"
        if (info.contentType == 1304) return "[用户状态变更]"
        if (info.contentType == 1305) return "[用户指令新增]"
        if (info.contentType == 1306) return "[用户指令删除]"
        if (info.contentType == 1307) return "[用户指令更新]"

        // OA 通知 (1400)
        if (info.contentType == 1400) return "[OA通知]"

        // 群聊通知 (1501-1520)
        if (info.contentType == 1501) {
            return parseGroupCreatedText(info)
        }
        if (info.contentType == 1502) {
            return "[群资料已更新]"
        }
        if (info.contentType == 1503) {
            return "[入群申请]"
        }
        if (info.contentType == 1504) {
            return parseQuitNotificationText(info, currentUserID)
        }
        if (info.contentType == 1505) {
            return "[入群申请已通过]"
        }
        if (info.contentType == 1506) {
            return "[入群申请已拒绝]"
        }
        if (info.contentType == 1507) {
            return parseOwnerTransferredNotificationText(info, currentUserID)
        }
        if (info.contentType == 1508) {
            // 成员被踢出群聊：解析"你被移出群聊" / "xxx 被移出群聊"
            return parseKickedNotificationText(info, currentUserID)
        }
        if (info.contentType == 1509) {
            return parseInvitedNotificationText(info)
        }
        if (info.contentType == 1510) {
            return "[成员已加入群聊]"
        }
        if (info.contentType == 1511) {
            return "[群聊已解散]"
        }
        if (info.contentType == 1512) {
            return parseMutedNotificationText(info, currentUserID)
        }
        if (info.contentType == 1513) {
            return parseCancelMutedNotificationText(info, currentUserID)
        }
        // 全员禁言 / 解除全员禁言
        if (info.contentType == 1514) {
            return "[群聊已被全员禁言]"
        }
        if (info.contentType == 1515) {
            return "[群聊已解除全员禁言]"
        }
        if (info.contentType == 1516) {
            return "[群成员信息已更新]"
        }
        if (info.contentType == 1517) {
            return parseSetAdminNotificationText(info, currentUserID)
        }
        if (info.contentType == 1518) {
            return parseSetOrdinaryNotificationText(info, currentUserID)
        }
        if (info.contentType == 1519) {
            return "[群公告]"
        }
        if (info.contentType == 1520) {
            return parseGroupNameChangedText(info, currentUserID)
        }

        // 其他通知
        if (info.contentType == 1701) {
            // 阅后即焚设置变更
            val detail = info.notificationElem?.detail ?: ""
            // Invalid or empty detail JSON throws and is caught as null; only the exact strings
            // "true" and "false" count as booleans.
            val isPrivate = try {
                val root = json.parseToJsonElement(detail).jsonObject
                root["isPrivate"]?.jsonPrimitive?.content?.toBooleanStrictOrNull()
            } catch (_: Exception) {
                null
            }
            // Three outcomes: true, false, and a missing or unreadable flag, each with its own
            // label.
            return when (isPrivate) {
                true -> "[阅后即焚消息]"
                false -> "[会话设置已变更]"
                else -> "[会话状态变更]"
            }
        }
        if (info.contentType == 1703) {
            return "[会话已清除]"
        }

        // 系统通知 (1002)：取广播标题或副标题
        if (info.contentType == 1002) {
            val payload = SystemBroadcastPayload.decode(info.content)
            if (payload != null) {
                val title = payload.displayTitle.ifBlank { payload.displaySubtitle }
                if (title.isNotBlank()) return title
            }
            return "[系统通知]"
        }
        // Exact codes are listed before the ranges because when takes the first matching branch;
        // for example 1702 falls to the 1700..1799 label.
        return when (info.contentType) {
            2001 -> parseBusinessNotificationPreview(info)

            // 消息操作通知
            2101 -> "[消息已撤回]"
            2102 -> "[消息已删除]"
            2155 -> ""

            // 2155 and 2200 produce an empty preview, unlike the other 2100-range codes.
            2200 -> ""
            in 1200..1299 -> "[好友通知]"
            in 1300..1399 -> "[系统通知]"
            in 1400..1499 -> "[OA通知]"
            in 1500..1599 -> "[群通知]"
            in 1700..1799 -> "[私密消息]"
            in 2100..2199 -> "[消息操作通知]"
            else -> "[系统消息]"
        }
    }

    /** 从 MergeElem 中提取标题（mergeElem.title），找不到返回空串 */
    private fun parseMergeTitle(mergeElem: kotlinx.serialization.json.JsonElement?): String {
        // mergeElem is kept as raw JSON; a missing element yields an empty title.
        if (mergeElem == null) return ""
        // A non-object element or a non-primitive title throws inside runCatching and gives the
        // default "".
        return runCatching {
            mergeElem.jsonObject["title"]?.jsonPrimitive?.content.orEmpty()
        }.getOrDefault("")
    }

    /**
     * 提取 RTC 通话预览文本
     */
    private fun extractRtcCallPreview(info: OpenIMMessageInfo): String {
        // Call invitations read the top-level content, not notificationElem.
        val detail = info.content ?: ""
        if (detail.isBlank()) return "[语音通话]"

        // 检测是视频还是语音通话
        if (detail.contains("callType")) {
            // Parsing runs only when the text contains "callType"; a failed parse counts as voice.
            val callType = runCatching {
                json.parseToJsonElement(detail).jsonObject["callType"]?.jsonPrimitive?.content
            }.getOrNull() ?: "voice"
            return if (callType == "video") "[视频通话]" else "[语音通话]"
        }
        return "[语音通话]"
    }

    /**
     * 解析群创建通知（contentType=1501）
     * 1. 尝试从 detail JSON 的 memberList 提取成员名
     * 2. 兜底显示"创建了群聊"
     */
    private fun parseGroupCreatedText(info: OpenIMMessageInfo): String {
        // Group creation is described by its member list; the creator is not named.
        val notif = info.notificationElem
        val detailStr = notif?.detail ?: ""

        // 1. 尝试从 detail JSON 提取成员名
        if (detailStr.isNotBlank()) {
            // The return inside runCatching leaves parseGroupCreatedText directly, because
            // runCatching is inline; any failure, including a member entry that is not an object,
            // is logged and falls to the fallback.
            runCatching {
                val root = json.parseToJsonElement(detailStr).jsonObject
                val memberList = root["memberList"]?.jsonArray
                val names = mutableListOf<String>()
                if (memberList != null) {
                    for (elem in memberList) {
                        val nickname = elem.jsonObject["nickname"]?.jsonPrimitive?.content
                        if (!nickname.isNullOrBlank()) names.add(nickname)
                    }
                }
                if (names.isNotEmpty()) {
                    // Members without a nickname are skipped and not counted. For example, five
                    // named members give "A、B、C等5人 加入群聊" and two give "A、B 加入群聊".
                    return "${if (names.size <= 3) names.joinToString("、") else names.take(3).joinToString("、") + "等${names.size}人"} 加入群聊"
                }
            }.onFailure { e ->
                if (AppConfig.App.debug) println("🟡 [MsgParser] 解析群创建通知失败: ${e.message}")
            }
        }

        // 2. 兜底
        return "创建了群聊"
    }

    /**
     * 解析成员被踢出群聊通知文本
     * 格式：你被移出群聊 / xxx、yyy 被移出群聊 / xxx等10人 被移出群聊
     */
    private fun parseKickedNotificationText(info: OpenIMMessageInfo, currentUserID: String): String {
        // Blank detail or a blank currentUserID returns the generic label, because the text has to
        // say whether the current user was the one removed.
        val detail = info.notificationElem?.detail ?: ""
        if (detail.isBlank() || currentUserID.isBlank()) return "[成员已被移出群聊]"

        return runCatching {
            val root = json.parseToJsonElement(detail).jsonObject
            // Both camelCase and snake_case list keys are accepted; neither present returns the
            // generic label directly from the function.
            val kickedList = root["kickedUserList"]?.jsonArray
                ?: root["kicked_user_list"]?.jsonArray
                ?: return "[成员已被移出群聊]"

            // The whole list is scanned even after a match, which also collects nicknames; the
            // match takes priority in the result.
            var isKickedMe = false
            val kickedNames = mutableListOf<String>()
            for (elem in kickedList) {
                val userDetail = elem.jsonObject
                val userId = userDetail["userID"]?.jsonPrimitive?.content
                    ?: userDetail["user_id"]?.jsonPrimitive?.content
                    ?: ""
                // userID is tried before user_id; an entry with neither gets "", which cannot
                // equal the non-blank current ID.
                if (userId == currentUserID) isKickedMe = true
                val nickname = userDetail["nickname"]?.jsonPrimitive?.content
                if (!nickname.isNullOrBlank()) kickedNames.add(nickname)
            }

            when {
                // Same grouping as group creation: up to three names are joined with 、, and beyond
                // three the first three plus a count of named members are shown.
                isKickedMe -> "你被移出群聊"
                kickedNames.isEmpty() -> "[成员已被移出群聊]"
                kickedNames.size <= 3 -> "${kickedNames.joinToString("、")} 被移出群聊"
                else -> "${kickedNames.take(3).joinToString("、")}等${kickedNames.size}人 被移出群聊"
            }
        }.getOrElse { e ->
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析被踢通知失败: ${e.message}")
            "[成员已被移出群聊]"
        }
    }

    /**
     * Leaving a group: the current user gets a first-person sentence, others get their nickname,
     * and a blank currentUserID or detail returns the generic label.
     */
    private fun parseQuitNotificationText(info: OpenIMMessageInfo, currentUserID: String): String {
        val detail = info.notificationElem?.detail ?: ""
        if (detail.isBlank() || currentUserID.isBlank()) return "[成员已退群]"

        return runCatching {
            val root = json.parseToJsonElement(detail).jsonObject
            // A missing quitUser returns from the function directly; a quitUser that is not an
            // object throws and is caught below.
            val quitUser = root["quitUser"] ?: return "[成员已退群]"
            val quitUserDetail = quitUser.jsonObject
            val userId = quitUserDetail["userID"]?.jsonPrimitive?.content ?: ""
            val nickname = quitUserDetail["nickname"]?.jsonPrimitive?.content ?: ""

            when {
                // The ID comparison comes first, so the current user never sees their own nickname
                // here.
                userId == currentUserID -> "你退出群聊"
                nickname.isNotBlank() -> "$nickname 退出群聊"
                else -> "[成员已退群]"
            }
        }.getOrElse { e ->
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析退群通知失败: ${e.message}")
            "[成员已退群]"
        }
    }

    /**
     * Invitations do not use currentUserID; the current user is listed by nickname like anyone
     * else.
     */
    private fun parseInvitedNotificationText(info: OpenIMMessageInfo): String {
        val detail = info.notificationElem?.detail ?: ""
        // Blank detail returns the generic label; a missing invitedUserList gives an empty name
        // list and the same label.
        if (detail.isBlank()) return "[成员已被邀请入群]"

        return runCatching {
            val root = json.parseToJsonElement(detail).jsonObject
            val invitedUserList = root["invitedUserList"]?.jsonArray
            val names = mutableListOf<String>()
            if (invitedUserList != null) {
                for (elem in invitedUserList) {
                    val nickname = elem.jsonObject["nickname"]?.jsonPrimitive?.content
                    if (!nickname.isNullOrBlank()) names.add(nickname)
                }
            }
            when {
                // Same three-name limit as the kick and creation texts; for example four invitees
                // give "A、B、C等4人 被邀请进入群聊".
                names.isEmpty() -> "[成员已被邀请入群]"
                names.size <= 3 -> "${names.joinToString("、")} 被邀请进入群聊"
                else -> "${names.take(3).joinToString("、")}等${names.size}人 被邀请进入群聊"
            }
        }.getOrElse { e ->
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析邀请通知失败: ${e.message}")
            "[成员已被邀请入群]"
        }
    }

    // ===== 1512 禁言通知 =====
    private fun parseMutedNotificationText(info: OpenIMMessageInfo, currentUserID: String): String {
        // Mute notices read mutedUser and mutedSeconds from the detail JSON.
        val detail = info.notificationElem?.detail ?: ""
        if (detail.isBlank()) return "[群成员已被禁言]"

        return runCatching {
            val parsed = json.parseToJsonElement(detail).jsonObject
            val mutedUser = parsed["mutedUser"]?.jsonObject
            val userId = mutedUser?.get("userID")?.jsonPrimitive?.content ?: ""
            val nickname = mutedUser?.get("nickname")?.jsonPrimitive?.content ?: ""
            // mutedSeconds may arrive as a number or a string, since both expose their text
            // through content; anything non-numeric counts as 0.
            val mutedSeconds = parsed["mutedSeconds"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L

            // Target name order: the current user as 你, then the nickname, then a generic member
            // word.
            val targetName = when {
                userId == currentUserID -> "你"
                nickname.isNotBlank() -> nickname
                else -> "群成员"
            }
            // A zero or negative duration gives "", and the sentence then has no duration; for
            // example 9000 seconds appends "2小时30分钟".
            val durationText = formatMuteDuration(mutedSeconds)

            if (durationText.isNotEmpty()) "${targetName}已被管理员禁言$durationText"
            else "${targetName}已被管理员禁言"
        }.getOrElse { e ->
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析禁言通知失败: ${e.message}")
            "[群成员已被禁言]"
        }
    }

    // ===== 1513 解除禁言通知 =====
    private fun parseCancelMutedNotificationText(info: OpenIMMessageInfo, currentUserID: String): String {
        val detail = info.notificationElem?.detail ?: ""
        if (detail.isBlank()) return "[群成员已解除禁言]"

        return runCatching {
            val parsed = json.parseToJsonElement(detail).jsonObject
            val mutedUser = parsed["mutedUser"]?.jsonObject
            val userId = mutedUser?.get("userID")?.jsonPrimitive?.content ?: ""
            val nickname = mutedUser?.get("nickname")?.jsonPrimitive?.content ?: ""

            val targetName = when {
                userId == currentUserID -> "你"
                nickname.isNotBlank() -> nickname
                else -> "群成员"
            }
            "${targetName}已被管理员解除禁言"
        }.getOrElse { e ->
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析解除禁言通知失败: ${e.message}")
            "[群成员已解除禁言]"
        }
    }

    // ===== 1517 设为管理员通知 =====
    private fun parseSetAdminNotificationText(info: OpenIMMessageInfo, currentUserID: String): String {
        // Granting admin reads the same changedUser shape as revoking it below; only the final
        // sentence differs.
        val detail = info.notificationElem?.detail ?: ""
        if (detail.isBlank()) return "[群成员已被设为管理员]"

        return runCatching {
            val parsed = json.parseToJsonElement(detail).jsonObject
            val changedUser = parsed["changedUser"]?.jsonObject
            val userId = changedUser?.get("userID")?.jsonPrimitive?.content ?: ""
            val nickname = changedUser?.get("nickname")?.jsonPrimitive?.content ?: ""

            val targetName = when {
                userId == currentUserID -> "你"
                nickname.isNotBlank() -> nickname
                else -> "群成员"
            }
            "${targetName}被设为管理员"
        }.getOrElse { e ->
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析设为管理员通知失败: ${e.message}")
            "[群成员已被设为管理员]"
        }
    }

    // ===== 1518 取消管理员通知 =====
    private fun parseSetOrdinaryNotificationText(info: OpenIMMessageInfo, currentUserID: String): String {
        // Revoking admin mirrors the grant handler, with its own generic label.
        val detail = info.notificationElem?.detail ?: ""
        if (detail.isBlank()) return "[管理员已被取消]"

        return runCatching {
            val parsed = json.parseToJsonElement(detail).jsonObject
            val changedUser = parsed["changedUser"]?.jsonObject
            val userId = changedUser?.get("userID")?.jsonPrimitive?.content ?: ""
            val nickname = changedUser?.get("nickname")?.jsonPrimitive?.content ?: ""

            val targetName = when {
                userId == currentUserID -> "你"
                nickname.isNotBlank() -> nickname
                else -> "群成员"
            }
            "${targetName}的管理员被取消"
        }.getOrElse { e ->
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析取消管理员通知失败: ${e.message}")
            "[管理员已被取消]"
        }
    }

    /**
     * Group rename: the operator comes from opUser and the new name from group.groupName.
     */
    private fun parseGroupNameChangedText(info: OpenIMMessageInfo, currentUserID: String): String {
        val detail = info.notificationElem?.detail ?: ""
        if (detail.isBlank()) return "[群名称已更新]"

        return runCatching {
            val parsed = json.parseToJsonElement(detail).jsonObject
            // A missing opUser leaves the ID "" and the nickname null, so the operator falls back
            // to the generic admin word unless the current ID is also empty.
            val opUser = parsed["opUser"]?.jsonObject
            val opUserId = opUser?.get("userID")?.jsonPrimitive?.content ?: ""
            val opNickname = opUser?.get("nickname")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            // Both a missing group object and a blank new name return the generic label directly,
            // since the sentence cannot be built without the name.
            val group = parsed["group"]?.jsonObject ?: return "[群名称已更新]"
            val newName = group["groupName"]?.jsonPrimitive?.content
            if (newName.isNullOrBlank()) return "[群名称已更新]"

            // The ID match is checked before the nickname, so the current user sees 你 even when a
            // nickname is present.
            val operatorName = when {
                opUserId == currentUserID -> "你"
                opNickname != null -> opNickname
                else -> "管理员"
            }
            "${operatorName}更改群名称为 $newName"
        }.getOrElse { e ->
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析群名称变更通知失败: ${e.message}")
            "[群名称已更新]"
        }
    }

    /**
     * 解析群主转让通知文本
     * 格式：你将群主转让给 xxx / xxx将群主转让给 yyy
     */
    private fun parseOwnerTransferredNotificationText(info: OpenIMMessageInfo, currentUserID: String): String {
        // Owner transfer needs the new owner's nickname; the operator's name is optional and falls
        // back to a generic owner word.
        val detail = info.notificationElem?.detail ?: ""
        if (detail.isBlank()) return "[群主已转让]"

        return runCatching {
            val root = json.parseToJsonElement(detail).jsonObject
            val opUser = root["opUser"]?.jsonObject
            val opUserId = opUser?.get("userID")?.jsonPrimitive?.content ?: ""
            val opNickname = opUser?.get("nickname")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }

            val newOwner = root["newGroupOwner"]?.jsonObject
            val newOwnerNickname = newOwner?.get("nickname")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }

            // A missing or blank new-owner nickname ends the function with the generic label.
            val newOwnerName = newOwnerNickname ?: return "[群主已转让]"

            val opName = when {
                opUserId == currentUserID -> "你"
                opNickname != null -> opNickname
                else -> "群主"
            }

            "${opName}将群主转让给 $newOwnerName"
        }.getOrElse { e ->
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析群主转让通知失败: ${e.message}")
            "[群主已转让]"
        }
    }

    /**
     * 禁言时长格式化
     * 按降序（小时→分钟→秒）逐级显示非零单位，避免出现"0小时"
     *
     * 示例：
     *   2h  → "2小时"
     *   2h30m → "2小时30分钟"
     *   2h30m15s → "2小时30分钟"
     *   2m → "2分钟"
     *   2m30s → "2分钟30秒"
     *   15s → "15秒"
     */
    private fun formatMuteDuration(totalSeconds: Long): String {
        // Zero and negative values return "", which callers treat as no duration.
        if (totalSeconds <= 0) return ""
        // Integer division splits the total; for example 9015 seconds give hours 2, minutes 30,
        // seconds 15.
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        val parts = mutableListOf<String>()

        // 降序取第一个非零单位
        // 2h30m15s -> 取 2小时30分钟（有小时时不显示秒）
        // 2h -> 2小时
        // 2m30s -> 2分钟30秒
        // 15s -> 15秒
        val firstNonZeroIndex = listOf(
            if (hours > 0) 0 else -1,
            if (minutes > 0) 1 else -1,
            if (seconds > 0 && hours == 0L) 2 else -1
        ).first { it >= 0 }

        // The list above picks the largest non-zero unit, and seconds are eligible only without
        // hours. Branch 0 shows hours and any minutes but drops seconds, so 9015 gives "2小时30分钟",
        // while 150 gives "2分钟30秒" and 3600 gives "1小时".
        when (firstNonZeroIndex) {
            0 -> {
                parts.add("${hours}小时")
                if (minutes > 0) parts.add("${minutes}分钟")
            }
            1 -> {
                parts.add("${minutes}分钟")
                if (seconds > 0) parts.add("${seconds}秒")
            }
            2 -> parts.add("${seconds}秒")
        }

        // Parts are joined with no separator.
        return parts.joinToString("")
    }

    /**
     * Business notifications (2001) carry a key and a data field; the key picks a text template
     * below.
     */
    private fun parseBusinessNotificationPreview(info: OpenIMMessageInfo): String {
        // notificationElem.detail is preferred and customElem.data is the fallback; if both are
        // blank, the generic business label is returned without parsing.
        val raw = info.notificationElem?.detail?.takeIf { it.isNotBlank() }
            ?: info.customElem?.data?.takeIf { it.isNotBlank() }
            ?: return "[业务通知]"
        return runCatching {
            // A root that is not an object throws and the whole method returns the generic
            // business label.
            val root = json.parseToJsonElement(raw).jsonObject
            val key = root["key"]?.jsonPrimitive?.content.orEmpty()
            // data must be a string that holds JSON; an object or array under data fails the
            // jsonPrimitive cast, and the whole method falls to the generic label.
            val dataStr = root["data"]?.jsonPrimitive?.content.orEmpty()
            val data = if (dataStr.isNotBlank())
                runCatching { json.parseToJsonElement(dataStr).jsonObject }.getOrNull()
            else null
            // Returns the first non-blank value among the given keys, in order, or "" when data is
            // missing or has none of them.
            fun innerStrField(vararg names: String): String {
                for (n in names) {
                    val v = data?.get(n)?.jsonPrimitive?.content
                    if (!v.isNullOrBlank()) return v
                }
                return ""
            }
            when (key) {
                "withdraw_notification" -> {
                    // Amounts here are integer cents; for example net_amount "9850" gives "98.50".
                    val kind = innerStrField("kind")
                    val amountCent = innerStrField("amount").toLongOrNull()
                    val amountText = amountCent?.let { formatAmountPreview(it / 100.0) }.orEmpty()
                    val netAmountCent = innerStrField("net_amount").toLongOrNull()
                    val netText = netAmountCent?.let { formatAmountPreview(it / 100.0) }
                    when {
                        // An approved withdrawal shows the net amount and a rejected one shows the
                        // requested amount; any other kind gets the generic withdrawal label.
                        kind == "withdraw_approved" && netText.orEmpty().isNotEmpty() -> "[提现] ¥${netText} 已到账"
                        kind == "withdraw_approved" -> "[提现] 提现已到账"
                        kind == "withdraw_rejected" && amountText.isNotEmpty() -> "[提现] ¥${amountText} 已驳回"
                        kind == "withdraw_rejected" -> "[提现] 提现申请已驳回"
                        else -> "[提现通知]"
                    }
                }
                "gift_notification" -> {
                    // Several key spellings are tried in turn; the gift name alone still produces
                    // a preview.
                    val senderName = innerStrField("senderName", "sender")
                    val giftName = innerStrField("gift", "giftName", "name")
                    when {
                        senderName.isNotEmpty() && giftName.isNotEmpty() -> "$senderName 送出了 $giftName"
                        giftName.isNotEmpty() -> "[礼物] $giftName"
                        else -> "[礼物通知]"
                    }
                }
                "like_notification" -> {
                    // The scene chooses the liked object, and any unknown scene is treated as a
                    // post.
                    val likerName = innerStrField("likerName", "senderName", "name", "nickname")
                    val scene = innerStrField("scene")
                    val targetType = when (scene) {
                        "role_like" -> "角色"
                        "role_comment_like" -> "评论"
                        else -> "帖子"
                    }
                    if (likerName.isNotBlank()) "$likerName 赞了你的$targetType" else "[点赞通知]"
                }
                "follow_notification" -> {
                    val followerName = innerStrField("followerName", "senderName", "name", "nickname")
                    if (followerName.isNotBlank()) "$followerName 关注了你" else "[关注通知]"
                }
                "reward_notification" -> {
                    // Sender and amount are independent: each case shows whatever subset is
                    // present.
                    val senderName = innerStrField("sender_name", "senderName", "sender", "from")
                    val amountCent = innerStrField("amount").toLongOrNull()
                    val amountText = amountCent?.let { formatAmountPreview(it / 100.0) }
                    when {
                        senderName.isNotEmpty() && amountText.orEmpty().isNotEmpty() -> "[打赏] $senderName 向你打赏 ¥${amountText}"
                        senderName.isNotEmpty() -> "[打赏] $senderName"
                        amountText.orEmpty().isNotEmpty() -> "[打赏] ¥${amountText}"
                        else -> "[打赏通知]"
                    }
                }
                "transfer_notification" -> {
                    // Here an amount alone outranks a name alone, unlike the reward template
                    // above.
                    val amountCent = innerStrField("amount")
                    val senderName = innerStrField("sender_name", "senderName", "sender", "from")
                    val amountText = amountCent.toLongOrNull()?.let { formatAmountPreview(it / 100.0) }
                    when {
                        senderName.isNotEmpty() && amountText.orEmpty().isNotEmpty() -> "[转账] $senderName 向你转账 ¥${amountText}"
                        amountText.orEmpty().isNotEmpty() -> "[转账] ¥${amountText}"
                        senderName.isNotEmpty() -> "[转账] $senderName"
                        else -> "[转账通知]"
                    }
                }
                "friend_notification" -> {
                    // The action, type or title value is appended to the sender name as given,
                    // with no translation.
                    val senderName = innerStrField("senderName", "name", "nickname")
                    val title = innerStrField("action", "type", "title")
                    when {
                        senderName.isNotEmpty() && title.isNotEmpty() -> "[好友] $senderName $title"
                        senderName.isNotEmpty() -> "[好友] $senderName"
                        else -> "[好友通知]"
                    }
                }
                "recharge_notification" -> {
                    // Recharge amount and coins are shown as written; amount is not divided by 100
                    // here.
                    val amount = innerStrField("amount")
                    val coins = innerStrField("coins")
                    when {
                        amount.isNotEmpty() && coins.isNotEmpty() -> "[充值] ¥$amount +${coins}荟音币"
                        amount.isNotEmpty() -> "[充值] ¥$amount"
                        coins.isNotEmpty() -> "[充值] +${coins}荟音币"
                        else -> "[充值通知]"
                    }
                }
                "red_packet_notification" -> {
                    val senderName = innerStrField("sender_name", "senderName", "sender", "from")
                    val totalAmountCent = innerStrField("total_amount")
                    @Suppress("UNUSED_VARIABLE")
                    val totalCount = innerStrField("count")
                    // total_amount is in cents; a sender name is required for any specific text.
                    val amountText = totalAmountCent.toLongOrNull()?.let { formatAmountPreview(it / 100.0) }
                    when {
                        senderName.isNotEmpty() && amountText.orEmpty().isNotEmpty() -> "[红包] $senderName 发了一个红包 ¥$amountText"
                        senderName.isNotEmpty() -> "[红包] $senderName 发了一个红包"
                        else -> "[红包通知]"
                    }
                }
                "comment_notification" -> {
                    // Only the scene "role_comment" switches the target to a role; everything else
                    // is a post.
                    val commenterName = innerStrField("commenterName", "senderName", "name", "nickname")
                    val scene = innerStrField("scene")
                    val targetType = if (scene == "role_comment") "角色" else "帖子"
                    if (commenterName.isNotBlank()) "$commenterName 评论了你的$targetType" else "[评论通知]"
                }
                "news_notification" -> {
                    // A system_broadcast kind shows the bare title, and other kinds prefix it with
                    // a notice label.
                    val title = innerStrField("title", "subject", "name")
                    val kind = innerStrField("kind")
                    if (kind == "system_broadcast" && title.isNotBlank()) title
                    else if (title.isNotBlank()) "[公告] $title"
                    else "[公告通知]"
                }
                else -> {
                    // Unknown keys show "title · desc" when both exist, either one alone, or the
                    // generic label.
                    val title = innerStrField("title", "subject", "name")
                    val desc = innerStrField("desc", "description", "content", "message", "text")
                    when {
                        title.isNotBlank() && desc.isNotBlank() -> "$title · $desc"
                        title.isNotBlank() -> title
                        desc.isNotBlank() -> desc
                        else -> "[业务通知]"
                    }
                }
            }
        }.getOrElse {
            "[业务通知]"
        }
    }

    /**
     * Turns a yuan amount into text with exactly two decimals; callers divide cents by 100 first.
     */
    private fun formatAmountPreview(yuan: Double): String {
        if (yuan == 0.0) return "0.00"
        // Adding 0.5 before truncating rounds to the nearest cent, which also absorbs floating
        // error; for example 0.07 yuan becomes 7 fen and prints "0.07".
        val fen = (yuan * 100 + 0.5).toLong()
        val intPart = fen / 100
        val decPart = fen % 100
        return "$intPart." + decPart.toString().padStart(2, '0')
    }

    /**
     * Blank input or a failed decode yields a default-constructed result, and 300 characters of
     * the input are logged in debug builds.
     */
    fun parseSearchGlobalMessagesResult(data: String?): SearchGlobalMessagesResult {
        if (data.isNullOrBlank()) return SearchGlobalMessagesResult()
        return try {
            json.decodeFromString<SearchGlobalMessagesResult>(data)
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [MsgParser] 解析全局搜索结果失败: ${e.message}, raw=${data.take(300)}")
            SearchGlobalMessagesResult()
        }
    }

    // endregion

    // region @消息解析 — @me 显示为 "@我"

    private fun resolveAtSelfText(text: String, atUserList: List<String>, currentUserID: String): String {
        // Mentions are matched to atUserList by position: the i-th @ token in the text pairs with
        // the i-th user ID.
        val atIndices = AtMentionRegex.findAll(text).toList()
        var result = text
        // 从后往前替换，避免前面的替换影响后面的区间
        for (i in atIndices.indices.reversed()) {
            // The loop runs from last to first because "@我" usually has a different length from
            // the original token, and replacing earlier tokens first would shift later ranges. For
            // example, "@A @B hi" with IDs [u1, me] becomes "@A @我 hi"; tokens beyond the list
            // size are left alone.
            if (i < atUserList.size && atUserList[i] == currentUserID) {
                result = result.replaceRange(atIndices[i].range, "@我")
            }
        }
        return result
    }

    // endregion

    // region @消息解析

    /**
     * 从 atTextElem 提取被@的用户昵称列表：
     * 1. 优先用 atUsersInfo.groupNickname
     * 2. 昵称为空时回退用 text 正则提取的 @ 段
     */
    fun extractAtNicknames(atTextElem: JsonElement?): List<String> {
        // An unreadable element gives an empty list.
        val info = parseAtTextInfo(atTextElem) ?: return emptyList()
        val fromInfo = info.atUsersInfo.map { it.groupNickname }
        // If every group nickname is non-blank, the list is returned as is; an empty atUsersInfo
        // also passes this check and returns an empty list.
        if (fromInfo.all { it.isNotBlank() }) return fromInfo
        // fallback：正则从 text 提取
        val fromText = AtMentionRegex.findAll(info.text).map { it.value.removePrefix("@") }.toList()
        // Only blank entries are filled from the text, using the @ token at the same index with
        // the @ removed; for example ["", "Bob"] with text "@Ann @Bob" gives ["Ann", "Bob"], and a
        // missing token gives "".
        return fromInfo.mapIndexed { i, nick -> nick.ifBlank { fromText.getOrElse(i) { "" } } }
    }

    private val AtMentionRegex = Regex("@\\S+")

    // endregion

}
