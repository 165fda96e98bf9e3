/*
 * Defines the share card carried in group-buy chat messages, converts it to and from JSON, fetches
 * it from the server, and draws it as a message bubble. Decoding runs decode, then
 * decodeServerData, then fromJsonObject, which reads each field from one of several camelCase or
 * snake_case keys and works out the business type when none is given explicitly.
 * fetchGroupBuySharePayload runs server responses through the same fromJsonObject path, and it
 * fills gaps in a voucher from its deal. Each business type has its own bubble composable. The
 * deal bubble uses DealShareFrame, while the voucher and order bubbles share
 * GroupBuyShareCardFrame, and all of them draw text through ShareTitle, ShareSubtitle, SharePrice
 * and the shared colour values.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.features.groupbuy.groupBuyPrice
import com.telravo.app.features.groupbuy.groupBuySoldLabel
import com.telravo.app.features.groupbuy.groupBuyYuan
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.gift
import kotlinx.serialization.json.JsonNull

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
    /**
     * The three constants are the only values that isDeal, isVoucher and isOrder recognise, and
     * fromJsonObject maps other share types onto them.
     */
    companion object {
        // ── 业务类型常量 ──
        const val BUSINESS_TYPE_DEAL = "GROUPBUY_DEAL_SHARE"
        const val BUSINESS_TYPE_VOUCHER = "GROUPBUY_VOUCHER_SHARE"
        const val BUSINESS_TYPE_ORDER = "GROUPBUY_ORDER_SHARE"

        /**
         * encodeDefaults makes encode write every field, default values included, so the output
         * always carries businessType and version. isLenient lets parseToJsonElement accept looser
         * syntax such as unquoted strings.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        /** 编码为 JSON 字符串 */
        fun encode(payload: GroupBuySharePayload): String {
            // Returns an empty string on failure, so callers must treat "" as a failed encode.
            // Passing "" back to decode yields null.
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
            // Null or blank input returns null before any parsing, so it never reaches the catch
            // below.
            if (data.isNullOrBlank()) return null
            return try {
                // Malformed JSON, or a root that is not an object, throws inside decodeServerData.
                // Here that exception becomes null.
                decodeServerData(data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    // Logs at most the first 200 characters of the raw input.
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
            // Direct callers get null for blank input rather than a parse exception. Any other bad
            // input still throws.
            if (data.isBlank()) return null
            // jsonObject throws IllegalArgumentException when the root is an array or a primitive.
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
            // Ids are read once and used both for the type inference below and for the
            // constructor. With "order_id" and "orderId" both present, the first non-blank one in
            // key order wins.
            val orderId = obj.str("order_id", "orderId")
            val voucherId = obj.str("voucher_id", "voucherId")
            val dealId = obj.str("deal_id", "dealId")
            // 如果没有显式 businessType，根据 share_type 映射
            if (obj.str("businessType").isBlank()) {
                // Runs only when no non-blank camelCase businessType key exists. Because
                // share_type is checked before business_type, a share_type of "groupbuy_voucher"
                // maps to the voucher type even if business_type is also set.
                businessType = when (businessType) {
                    "groupbuy_order" -> BUSINESS_TYPE_ORDER
                    "groupbuy_voucher" -> BUSINESS_TYPE_VOUCHER

                    // Canonical values arriving through share_type or business_type pass through
                    // unchanged.
                    BUSINESS_TYPE_ORDER, BUSINESS_TYPE_VOUCHER, BUSINESS_TYPE_DEAL -> businessType
                    // 兜底：根据字段推断
                    else -> when {
                        // Order is tested before voucher. For example,
                        // {"share_type":"x","order_id":"9","voucher_id":"5"} becomes the order
                        // type, and with neither id it becomes the deal type.
                        orderId.isNotBlank() -> BUSINESS_TYPE_ORDER
                        voucherId.isNotBlank() -> BUSINESS_TYPE_VOUCHER
                        else -> BUSINESS_TYPE_DEAL
                    }
                }
            } else {
                // An explicit businessType is kept verbatim even if it is not one of the three
                // constants. In that case isDeal, isVoucher and isOrder are all false.
                businessType = obj.str("businessType")
            }

            // Absent keys leave strings empty and numbers at 0, while version falls back to 1.
            // title is read only from the "title" key.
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
            // Returns the first key whose primitive content is non-blank, so "cover":"" falls
            // through to "cover_url". JsonNull has no content and is skipped. An object or array
            // value makes jsonPrimitive throw, which aborts the whole parse.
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
                // Unlike str, the safe cast skips object or array values instead of throwing.
                val p = get(k) as? JsonPrimitive ?: continue
                // The first parseable key wins even when its value is 0. For example,
                // {"priceCents":0,"price_cents":500} yields 0.
                val l = p.longOrNull
                if (l != null) return l
                // A fractional value such as 12.5 fails both conversions, so that key is skipped.
                val c = p.contentOrNull
                if (c != null) {
                    val n = c.toLongOrNull()
                    if (n != null) return n
                }
            }
            // 0 is returned when no key parses, which the bubbles treat as "no price" or "no
            // count".
            return 0L
        }

        /**
         * Returns null rather than 0 so each caller picks its own default. Values outside the Int
         * range fail to parse and are skipped.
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
        // Trimming means a whitespace-only title gets the bare bracketed label.
        val t = title.trim()
        return when {
            // Order is tested first, then voucher. Every other value, including unrecognised
            // types, gets the deal label.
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
    /**
     * These are exact string comparisons, so at most one of the three is true for any payload.
     */
    val isVoucher: Boolean get() = businessType == BUSINESS_TYPE_VOUCHER
    val isOrder: Boolean get() = businessType == BUSINESS_TYPE_ORDER
}

/**
 * 按业务类型拉取分享摘要；团购券缺封面或商家名时用所属套餐的信息补全。
 */
suspend fun fetchGroupBuySharePayload(
    businessType: String,
    id: String,
): GroupBuySharePayload? {
    // Maps the type to the URL path segment. An unknown type returns null without making a
    // request.
    val segment = when (businessType) {
        GroupBuySharePayload.BUSINESS_TYPE_DEAL -> "deal"
        GroupBuySharePayload.BUSINESS_TYPE_ORDER -> "order"
        GroupBuySharePayload.BUSINESS_TYPE_VOUCHER -> "voucher"
        else -> return null
    }
    val fallback = fetchGroupBuyServerPayload(segment, id) ?: return null
    // Only vouchers that reference a deal are enriched. Deals, orders and vouchers without a
    // dealId are returned as fetched.
    if (!fallback.isVoucher || fallback.dealId.isBlank()) return fallback
    // No second request is made when the voucher already has both a cover and a merchant name.
    if (fallback.cover.isNotBlank() && fallback.merchantName.isNotBlank()) return fallback
    // If the deal fetch fails, the voucher data is still returned rather than null.
    val deal = fetchGroupBuyServerPayload("deal", fallback.dealId) ?: return fallback
    // Text fields are filled only when blank, and numbers only when not positive. For example, a
    // voucher priceCents of 0 takes a deal value of 3990. Ids, businessType and statusText always
    // stay from the voucher.
    return fallback.copy(
        title = fallback.title.ifBlank { deal.title },
        cover = fallback.cover.ifBlank { deal.cover },
        priceCents = if (fallback.priceCents > 0L) fallback.priceCents else deal.priceCents,
        originalPriceCents = if (fallback.originalPriceCents > 0L) fallback.originalPriceCents else deal.originalPriceCents,
        soldCount = if (fallback.soldCount > 0L) fallback.soldCount else deal.soldCount,
        merchantName = fallback.merchantName.ifBlank { deal.merchantName },
    )
}

private suspend fun fetchGroupBuyServerPayload(
    segment: String,
    businessId: String,
): GroupBuySharePayload? {
    // A blank id returns null before any request is made.
    val id = businessId.trim()
    if (id.isBlank()) return null
    return try {
        // The path combines segment and trimmed id, for example /groupbuy/share/voucher/42.
        val response = ToolsRequest.get("/groupbuy/share/$segment/$id", null, false)
        if (!response.isSuccess) return null
        val data = response.dataElement()
        // A JSON null data value returns null here instead of failing in jsonObject below.
        if (data is JsonNull) return null
        // Non-object data throws here, and so can a nested object in fromJsonObject. The catch
        // turns both into null.
        val jsonObject = data.jsonObject
        GroupBuySharePayload.fromJsonObject(jsonObject)
    } catch (error: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [GroupBuyShare] 拉取分享 payload 失败 segment=$segment: ${error.message}")
        }
        null
    }
}

/**
 * 团购套餐分享消息气泡。
 *
 * 方图 + 标题 + 商家名 + 价格行。
 */
@Composable
fun GroupBuyDealShareMessageItem(
    payload: GroupBuySharePayload,
    onClick: () -> Unit,
) {
    // Falls back to a fixed label when the title is blank.
    val title = payload.title.ifBlank { "团购套餐" }
    val price = payload.priceCents
    val original = payload.originalPriceCents
    // The struck-through original shows only when a sale price exists and the original is higher.
    // For example, 3990 against 5800 shows it, while 5800 against 5800 hides it.
    val showOriginal = price > 0 && original > price
    // The sold label is built only for positive counts, otherwise it is an empty string.
    val socialLabel = payload.soldCount.takeIf { it > 0L }?.let { groupBuySoldLabel(it) }.orEmpty()
    // The row appears if either part exists. SharePrice draws nothing for a non-positive price, so
    // the row may hold only the sold label.
    val showSocial = price > 0 || socialLabel.isNotBlank()
    DealShareFrame(payload.cover, onClick) {
        // The badge is turned off because DealShareFrame already overlays one on the cover.
        ShareTitle(
            title,
            weight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            showBadge = false,
            fontSize = 15.sp,
            maxLines = 1,
        )
        if (payload.merchantName.isNotBlank()) {
            Spacer(modifier = Modifier.height(3.dp))
            ShareSubtitle(payload.merchantName, fontSize = 14.sp)
        }
        if (showSocial) {
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted inner row takes the remaining width, which pushes the sold label to
                // the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SharePrice(price, emphasize = true)
                    if (showOriginal) {
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            text = groupBuyPrice(original),
                            color = ShareSubColor,
                            fontSize = 12.sp,
                            textDecoration = TextDecoration.LineThrough,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                if (socialLabel.isNotBlank()) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = socialLabel,
                        color = ShareSubColor,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * 团购券分享消息气泡。
 * 封面 + 标题 + 商家名 + 价格 + 状态。
 */
@Composable
fun GroupBuyVoucherShareMessageItem(
    payload: GroupBuySharePayload,
    onClick: () -> Unit,
) {
    // When the cover is blank, the frame calls the icon lambda with its own tint.
    GroupBuyShareCardFrame(
        cover = payload.cover,
        icon = { tint ->
            Icon(
                imageVector = Icons.Filled.ConfirmationNumber,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = tint,
            )
        },
        onClick = onClick,
    ) {
        // Uses ShareTitle defaults: inline badge, two lines, 14sp.
        ShareTitle(payload.title.ifBlank { "团购券" })
        if (payload.merchantName.isNotBlank()) {
            Spacer(modifier = Modifier.height(2.dp))
            ShareSubtitle(payload.merchantName)
        }
        // The spacer and price row are always emitted, even when the price is non-positive and the
        // row is empty.
        Spacer(modifier = Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SharePrice(payload.priceCents)
            if (payload.statusText.isNotBlank()) {
                Spacer(modifier = Modifier.width(8.dp))
                ShareSubtitle(payload.statusText)
            }
        }
    }
}

/**
 * 团购订单分享消息气泡。
 * 封面 + 标题 + 订单号/订单状态 + 金额。
 */
@Composable
fun GroupBuyOrderShareMessageItem(
    payload: GroupBuySharePayload,
    onClick: () -> Unit,
) {
    // Same frame as the voucher bubble, with a receipt icon for a missing cover.
    GroupBuyShareCardFrame(
        cover = payload.cover,
        icon = { tint ->
            Icon(
                imageVector = Icons.Filled.ReceiptLong,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = tint,
            )
        },
        onClick = onClick,
    ) {
        ShareTitle(payload.title.ifBlank { "团购订单" })
        // The subtitle joins the non-blank parts with " · ". With only a status present, it shows
        // the status alone with no separator.
        if (payload.orderNoMasked.isNotBlank() || payload.statusText.isNotBlank()) {
            Spacer(modifier = Modifier.height(2.dp))
            ShareSubtitle(
                listOf(payload.orderNoMasked, payload.statusText)
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SharePrice(payload.priceCents)
            // Quantity is shown only when positive, so the default 0 hides it.
            if (payload.quantity > 0) {
                Spacer(modifier = Modifier.width(8.dp))
                ShareSubtitle("共 ${payload.quantity} 份")
            }
        }
    }
}

/**
 * Draws a horizontal card up to 260dp wide with a 56dp thumbnail on the left and the caller's
 * column on the right. The shadow comes before the clip so it falls outside the rounded shape, and
 * clickable comes before padding so the padded area also takes clicks.
 */
@Composable
private fun GroupBuyShareCardFrame(
    cover: String,
    icon: @Composable (Color) -> Unit,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .shadow(
                elevation = 6.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.08f),
                spotColor = Color.Black.copy(alpha = 0.12f),
            )
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover image is cropped to fill the square. When there is no cover, the caller's icon
        // is drawn with the subtitle colour.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF5F5F5)),
            contentAlignment = Alignment.Center,
        ) {
            if (cover.isNotBlank()) {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                icon(ShareSubColor)
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the text column all width left after the thumbnail and spacer, so long
        // text ellipsizes instead of overflowing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * Draws a vertical card up to 150dp wide with a square cover on top, from aspectRatio(1f), and the
 * caller's ColumnScope content below. Only the top corners of the cover are rounded so it meets
 * the card's outline.
 */
@Composable
private fun DealShareFrame(
    cover: String,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier
            .widthIn(max = 150.dp)
            .shadow(
                elevation = 3.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.08f),
                spotColor = Color.Black.copy(alpha = 0.12f),
            )
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                .background(Color(0xFFF5F5F5)),
            contentAlignment = Alignment.Center,
        ) {
            if (cover.isNotBlank()) {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // A gift icon replaces the cover when no cover URL is given.
                Icon(
                    imageVector = Iconsax.Outline.gift,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = ShareSubColor,
                )
            }
            // Declared after the image, so the Box draws this pill badge on top of it at the
            // top-start corner.
            Text(
                text = "团购",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(50))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
                lineHeight = 15.sp,
                maxLines = 1,
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 9.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * Draws the title with an optional small badge in front. The weighted text keeps the badge at its
 * natural width while the title ellipsizes after maxLines.
 */
@Composable
private fun ShareTitle(
    text: String,
    weight: FontWeight = FontWeight.Medium,
    lineHeight: TextUnit = TextUnit.Unspecified,
    showBadge: Boolean = true,
    fontSize: TextUnit = 14.sp,
    maxLines: Int = 2,
) {
    Row(verticalAlignment = Alignment.Top) {
        if (showBadge) {
            Text(
                text = "团购",
                modifier = Modifier
                    .padding(top = 2.dp, end = 4.dp)
                    .background(SharePriceColor, RoundedCornerShape(3.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 9.sp,
                lineHeight = 12.sp,
                maxLines = 1,
            )
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = ShareTitleColor,
            fontSize = fontSize,
            fontWeight = weight,
            lineHeight = lineHeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

/**
 * Always a single line that ellipsizes, in the shared secondary colour.
 */
@Composable
private fun ShareSubtitle(
    text: String,
    fontSize: TextUnit = 11.sp,
) {
    Text(
        text = text,
        color = ShareSubColor,
        fontSize = fontSize,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun SharePrice(
    cents: Long,
    emphasize: Boolean = false,
) {
    // Non-positive amounts draw nothing, which lets callers pass 0 for "no price".
    if (cents <= 0) return
    // The plain variant draws groupBuyPrice as one 13sp run.
    if (!emphasize) {
        Text(
            text = groupBuyPrice(cents),
            color = SharePriceColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        return
    }
    val text = groupBuyYuan(cents)
    // Integer part is shown larger than the currency sign and the decimal part.
    val dotIndex = text.lastIndexOf('.')
    val integer = if (dotIndex >= 0) text.substring(0, dotIndex) else text
    val suffix = if (dotIndex >= 0) text.substring(dotIndex) else ""
    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)) {
            append("¥")
        }
        withStyle(SpanStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)) {
            append(integer)
        }
        if (suffix.isNotEmpty()) {
            withStyle(SpanStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)) {
                append(suffix)
            }
        }
    }
    Text(
        text = annotated,
        color = SharePriceColor,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * These colours are shared by every bubble composable in this file.
 */
private val ShareTitleColor = Color(0xFF1A1A2E)
private val ShareSubColor = Color(0xFF9CA3AF)
private val SharePriceColor = Color(0xFFFF4D4F)
