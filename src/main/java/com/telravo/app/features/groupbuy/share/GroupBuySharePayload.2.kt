package com.telravo.app.features.groupbuy.share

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

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.features.groupbuy.groupBuyPrice
import com.telravo.app.features.groupbuy.groupBuySoldLabel
import com.telravo.app.features.groupbuy.groupBuyYuan

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.gift

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject

/**
 * 按业务类型拉取分享摘要；团购券缺封面或商家名时用所属套餐的信息补全。
 */
suspend fun fetchGroupBuySharePayload(
    businessType: String,
    id: String,
): GroupBuySharePayload? {
    // Unknown business types return null without any request.
    val segment = when (businessType) {
        "GROUPBUY_DEAL_SHARE" -> "deal"
        "GROUPBUY_ORDER_SHARE" -> "order"
        "GROUPBUY_VOUCHER_SHARE" -> "voucher"
        else -> return null
    }
    val fallback = fetchGroupBuyServerPayload(segment, id) ?: return null
    // Only vouchers that name a deal are enriched. Deals, orders and vouchers without a dealId are
    // returned exactly as the server sent them.
    if (!fallback.isVoucher || fallback.dealId.isBlank()) return fallback
    // Enrichment is skipped once both cover and merchant name are present, even if the title or
    // prices are still blank.
    if (fallback.cover.isNotBlank() && fallback.merchantName.isNotBlank()) return fallback
    // If the deal lookup fails, the voucher payload is still returned rather than null, so the
    // bubble can render with what it has.
    val deal = fetchGroupBuyServerPayload("deal", fallback.dealId) ?: return fallback
    // Voucher values win. A blank string or a count of zero or less counts as missing and is taken
    // from the deal. Fields not listed, such as statusText, stay the voucher's own.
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
    // The id is trimmed before it goes into the path. A blank id returns null and no request is
    // made.
    val id = businessId.trim()
    if (id.isBlank()) return null
    return try {
        val response = ToolsRequest.get("/groupbuy/share/$segment/$id", null, false)
        if (!response.isSuccess) return null
        val data = response.dataElement()
        if (data is JsonNull) return null
        // jsonObject throws when data is not a JSON object. The catch below turns that into null
        // like any other failure.
        val jsonObject = data.jsonObject
        GroupBuySharePayload.fromJsonObject(jsonObject)
    } catch (error: Exception) {
        // Failures are only printed in debug builds. Otherwise they are silently reported as a
        // null payload.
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
    val title = payload.title.ifBlank { "团购套餐" }
    val price = payload.priceCents
    val original = payload.originalPriceCents
    // The struck-through original shows only next to a real price that it exceeds. For example,
    // 1990 against 2990 shows both, while 2990 against 2990 hides the original.
    val showOriginal = price > 0 && original > price
    // A sold count of zero or less yields an empty label, so the sold text is hidden.
    val socialLabel = payload.soldCount.takeIf { it > 0L }?.let { groupBuySoldLabel(it) }.orEmpty()
    // The row can appear with only the sold label. SharePrice draws nothing when the price is zero
    // or less.
    val showSocial = price > 0 || socialLabel.isNotBlank()
    DealShareFrame(payload.cover, onClick) {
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
                // Giving the price group weight(1f) pushes the sold label to the end. The price
                // and the original then share whatever width is left.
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
        ShareTitle(payload.title.ifBlank { "团购券" })
        if (payload.merchantName.isNotBlank()) {
            Spacer(modifier = Modifier.height(2.dp))
            ShareSubtitle(payload.merchantName)
        }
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
        // Only non-blank parts are joined. With a single part, no " · " separator appears.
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
            // A quantity of zero or less hides the "共 N 份" text.
            if (payload.quantity > 0) {
                Spacer(modifier = Modifier.width(8.dp))
                ShareSubtitle("共 ${payload.quantity} 份")
            }
        }
    }
}

@Composable
private fun GroupBuyShareCardFrame(
    cover: String,
    icon: @Composable (Color) -> Unit,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // shadow comes before clip so the shadow is not clipped away. clip comes before clickable so
    // the ripple stays inside the rounded shape. The padding comes last so the padded area is also
    // clickable.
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
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF5F5F5)),
            contentAlignment = Alignment.Center,
        ) {
            // With no cover, the grey box shows the caller's icon tinted with the subtitle color.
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
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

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
        // The cover is a square as wide as the card, at most 150dp. Only the top corners are
        // rounded to match the card shape.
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
                Icon(
                    imageVector = Iconsax.Outline.gift,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = ShareSubColor,
                )
            }
            // Declared after the image, so it is drawn on top at the top-start corner. The outer
            // padding offsets the pill from the edge, and the inner padding spaces the text inside
            // it.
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
 * The deal card passes showBadge = false because its frame already overlays a "团购" badge on the
 * cover.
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
        // weight(1f) lets the title take the width left after the badge, so long titles ellipsize
        // instead of pushing the badge out.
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
    // Prices of zero or less render nothing, so callers may call this unconditionally.
    if (cents <= 0) return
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
    // For a text such as "19.90", integer is "19" and suffix is ".90". A text without '.' is shown
    // entirely in the large style. lastIndexOf splits at the final dot.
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

private val ShareTitleColor = Color(0xFF1A1A2E)
private val ShareSubColor = Color(0xFF9CA3AF)
private val SharePriceColor = Color(0xFFFF4D4F)
