package com.telravo.app.features.groupbuy.share

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 团购分享载片协议
 *
 * 编码示例: {"businessType":"GROUPBUY_DEAL_SHARE","dealId":"123","title":"海鲜自助餐",...}
 *
 * @see [GroupBuySharePayload.decode] 从 JSON 字符串解码
 */
@Serializable
data class GroupBuySharePayload(
    /** 业务类型: GROUPBUY_DEAL_SHARE / GROUPBUY_VOUCHER_SHARE / GROUPBUY_ORDER_SHARE */
    val businessType: String = BUSINESS_TYPE_DEAL,
    /** 套餐 ID */
    val dealId: String = "",
    /** 团购券 ID */
    val voucherId: String = "",
    /** 订单 ID */
    val orderId: String = "",
    /** 展示标题 */
    val title: String = "",
    /** 封面 URL */
    val cover: String = "",
    /** 售价（分） */
    val priceCents: Long = 0,
    /** 原价（分） */
    val originalPriceCents: Long = 0,
    /** 已售数量 */
    val soldCount: Long = 0,
    /** 门店名称 */
    val merchantName: String = "",
    // ── 扩展字段 ──
    /** 分享ID */
    val shareId: String = "",
    /** 协议版本号 */
    val version: Int = 1,
    /** 脱敏订单号 */
    val orderNoMasked: String = "",
    /** 购买数量 */
    val quantity: Int = 0,
    /** 订单状态文本 */
    val statusText: String = "",
    /** 脱敏券码 */
    val voucherCodeMask: String = "",
    /** 有效期至 */
    val validEndTime: String = "",
    /** 分享链接 */
    val shareUrl: String = "",
) {
    companion object {
        // ── 业务类型常量 ──
        const val BUSINESS_TYPE_DEAL = "GROUPBUY_DEAL_SHARE"
        const val BUSINESS_TYPE_VOUCHER = "GROUPBUY_VOUCHER_SHARE"
        const val BUSINESS_TYPE_ORDER = "GROUPBUY_ORDER_SHARE"

        /**
         * Decoding never goes through the generated serializer. This instance is used only by
         * encode and by parseToJsonElement, and encodeDefaults makes every field appear in the
         * encoded string.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        /** 编码为 JSON 字符串 */
        fun encode(payload: GroupBuySharePayload): String {
            // A failed encode yields "", and decode turns that back into null, so callers never
            // receive partial JSON.
            return try {
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupBuyShare] encode 失败: ${e.message}")
                }
                ""
            }
        }

        /** 解码 JSON 字符串，失败返回 null */
        fun decode(data: String?): GroupBuySharePayload? {
            if (data.isNullOrBlank()) return null
            return try {
                decodeServerData(data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    // The raw input is cut to 200 characters so a large payload does not flood the
                    // log.
                    println("🟡 [GroupBuyShare] decode 失败: ${e.message}, raw=${data.take(200)}")
                }
                null
            }
        }

        /**
         * 解析服务端下发的 data JSON（兼容 snake_case）。
         *
         * 解析失败时抛出异常，调用方自行决策兜底。
         */
        fun decodeServerData(data: String): GroupBuySharePayload? {
            if (data.isBlank()) return null
            // jsonObject throws when the root is an array or a primitive. The exception propagates
            // here and decode catches it.
            val root = json
                .parseToJsonElement(data).jsonObject
            return fromJsonObject(root)
        }

        /** 从 JsonObject 手动构建，兼容服务端不同的字段命名 */
        fun fromJsonObject(
            obj: kotlinx.serialization.json.JsonObject
        ): GroupBuySharePayload {
            // 解析业务类型
            var businessType = obj.str("share_type", "shareType", "business_type", "businessType")
            val orderId = obj.str("order_id", "orderId")
            val voucherId = obj.str("voucher_id", "voucherId")
            val dealId = obj.str("deal_id", "dealId")
            // 如果没有显式 businessType，根据 share_type 映射
            if (obj.str("businessType").isBlank()) {
                businessType = when (businessType) {
                    "groupbuy_order" -> BUSINESS_TYPE_ORDER
                    "groupbuy_voucher" -> BUSINESS_TYPE_VOUCHER

                    BUSINESS_TYPE_ORDER, BUSINESS_TYPE_VOUCHER, BUSINESS_TYPE_DEAL -> businessType
                    // 兜底：根据字段推断
                    else -> when {
                        // When both IDs are present, order takes priority over voucher.
                        orderId.isNotBlank() -> BUSINESS_TYPE_ORDER
                        voucherId.isNotBlank() -> BUSINESS_TYPE_VOUCHER
                        else -> BUSINESS_TYPE_DEAL
                    }
                }
            } else {
                // This value is not validated. An unrecognized string makes isDeal, isVoucher and
                // isOrder all false, and getSummary then shows the deal label.
                businessType = obj.str("businessType")
            }

            return GroupBuySharePayload(
                businessType = businessType,
                dealId = dealId,
                voucherId = voucherId,
                orderId = orderId,
                title = obj.str("title"),
                cover = obj.str("cover", "cover_url", "coverUrl"),
                priceCents = obj.long(
                    "priceCents",
                    "price_cents",
                    "sale_price_cents",
                    "pay_amount_cents",
                    "payAmountCents"
                ),
                originalPriceCents = obj.long("originalPriceCents", "original_price_cents"),
                soldCount = obj.long("soldCount", "sold_count"),
                merchantName = obj.str(
                    "merchantName",
                    "merchant_name",
                    "store_name",
                    "storeName"
                ),
                shareId = obj.str("shareId", "share_id"),
                version = obj.int("version") ?: 1,
                orderNoMasked = obj.str("orderNoMasked", "order_no_masked"),
                quantity = obj.int("quantity") ?: 0,
                statusText = obj.str("statusText", "status_text"),
                voucherCodeMask = obj.str("voucherCodeMask", "voucher_code_mask"),
                validEndTime = obj.str("validEndTime", "valid_end_time"),
                shareUrl = obj.str("shareUrl", "share_url", "link"),
            )
        }

        // ── JsonObject 扩展辅助 ──
        private fun kotlinx.serialization.json.JsonObject.str(
            vararg keys: String
        ): String {
            // Key order sets priority, and the first non-blank value wins. An object or array
            // under a key makes jsonPrimitive throw, which aborts the whole decode.
            for (k in keys) {
                val c = get(k)?.jsonPrimitive?.contentOrNull
                if (!c.isNullOrBlank()) return c
            }
            return ""
        }

        private fun kotlinx.serialization.json.JsonObject.long(
            vararg keys: String
        ): Long {
            for (k in keys) {
                // A non-primitive value is skipped here rather than throwing. A value such as
                // 19.99 parses neither way, so the next key is tried.
                val p = get(k) as? JsonPrimitive ?: continue
                val l = p.longOrNull
                if (l != null) return l
                val c = p.contentOrNull
                if (c != null) {
                    val n = c.toLongOrNull()
                    if (n != null) return n
                }
            }
            // A missing key and a real 0 look the same to callers.
            return 0L
        }

        /**
         * This returns null rather than a default, so each caller picks its own: version falls
         * back to 1 and quantity to 0. A string like "3000000000" overflows Int and is skipped.
         */
        private fun kotlinx.serialization.json.JsonObject.int(
            vararg keys: String
        ): Int? {
            for (k in keys) {
                val p = get(k) as? JsonPrimitive ?: continue
                val i = p.intOrNull
                if (i != null) return i
                val c = p.contentOrNull
                if (c != null) {
                    val n = c.toIntOrNull()
                    if (n != null) return n
                }
            }
            return null
        }
    }

    /**
     * 消息列表摘要
     */
    fun getSummary(): String {
        val t = title.trim()
        return when {
            // Order is checked before voucher, and any other type falls through to the deal label.
            isOrder -> when {
                t.isNotBlank() -> "[团购订单] $t"
                else -> "[团购订单]"
            }

            isVoucher -> when {
                t.isNotBlank() -> "[团购券] $t"
                else -> "[团购券]"
            }

            else -> when {
                t.isNotBlank() -> "[团购套餐] $t"
                else -> "[团购套餐]"
            }
        }
    }

    /**
     * 类型判定快捷方法
     */
    val isDeal: Boolean get() = businessType == BUSINESS_TYPE_DEAL
    val isVoucher: Boolean get() = businessType == BUSINESS_TYPE_VOUCHER
    val isOrder: Boolean get() = businessType == BUSINESS_TYPE_ORDER
}
