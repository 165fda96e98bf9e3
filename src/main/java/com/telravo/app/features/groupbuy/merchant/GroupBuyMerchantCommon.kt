/*
 * Turns merchant-side server values into display text and provides small shared Compose pieces for
 * the merchant screens. Money in cents, ISO-like timestamps, ratios, basis-point rates and integer
 * status or type codes are each mapped to strings, and status codes can also be mapped to colors.
 * The yuan input helpers convert in both directions between cents and text fields, and the
 * password helper returns an empty string on success or a reason string. The composables only lay
 * out what they are given and take their colors from GroupBuyColors. No state is shared between
 * functions apart from the constants, and only gbMerchantTodayDate reads the clock, through its
 * default argument.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.core.ui.scrollIntoViewOnFocus
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.groupbuy.groupBuyPrice
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyCardShape
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import kotlin.math.roundToInt

internal const val GB_MERCHANT_WEB_BASE = "https://groupbuy-merchant.example"

/**
 * Milliseconds in one day, used to turn an epoch timestamp into a whole day count.
 */
private const val GB_MERCHANT_DAY_MS = 24 * 3600_000L
// 东八区偏移。
private const val GB_MERCHANT_TZ_OFFSET_MS = 8 * 3600_000L

/**
 * Delegates to the shared group-buy price formatter so merchant and user screens show cents the
 * same way.
 */
internal fun gbMerchantCents(cents: Long): String = groupBuyPrice(cents)

/**
 * The JvmName keeps this extension from clashing on the JVM with the top-level function of the
 * same name.
 */
@JvmName("gbMerchantCentsExt")
internal fun Long.gbMerchantCents(): String = gbMerchantCents(this)

@JvmName("gbMerchantTimeTextExt")
internal fun String?.gbMerchantTimeText(): String = gbMerchantTimeText(this)

/** 展示时间：把 ISO 的 T 换空格，截到分钟。 */
internal fun gbMerchantTimeText(raw: String?): String {
    // Null and whitespace-only input both end up empty here and show as "-".
    val text = raw?.trim().orEmpty()
    if (text.isEmpty() || text == "") return "-"
    val normalized = text.replace('T', ' ')
    // A full timestamp such as the 19-character "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm"
    // by keeping its first 16 characters. Shorter input is returned whole after the T is replaced.
    return if (normalized.length >= 16) normalized.substring(0, 16) else normalized
}

/** 仅取日期部分。 */
internal fun gbMerchantDateText(raw: String?): String {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return "-"
    // Keeps only the first 10 characters, the yyyy-MM-dd part. Shorter text is returned unchanged.
    return if (text.length >= 10) text.substring(0, 10) else text
}

/** 当前商户日期（东八区 yyyy-MM-dd），由天数按公历算法换算年月日。 */
internal fun gbMerchantTodayDate(nowMs: Long = currentTimeMillis()): String {
    // Adding the +8h offset before the integer division makes the day count roll over at local
    // midnight instead of UTC midnight.
    val days = (nowMs + GB_MERCHANT_TZ_OFFSET_MS) / GB_MERCHANT_DAY_MS
    // The day count is shifted so that day 0 falls on a March 1. Each year then ends with
    // February, and leap days land at the end of the year.
    val z = days + 719_468
    // An era is 400 years, which is 146097 days. For negative z, subtracting 146096 first makes
    // the division round down.
    val era = (if (z >= 0) z else z - 146_096) / 146_097
    val doe = z - era * 146_097
    // Gives the year of the era (0..399) from the day of the era, taking the 4-, 100- and 400-year
    // leap rules into account. For nowMs = 0: days 0, z 719468, era 4, doe 135080, yoe 369.
    val yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365
    var year = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // The month is counted from March (0 = March), so doy 306 in the nowMs = 0 trace gives mp 10.
    val mp = (5 * doy + 2) / 153
    val day = doy - (153 * mp + 2) / 5 + 1
    val month = if (mp < 10) mp + 3 else mp - 9
    // January and February belong to the next calendar year when years start in March. In the
    // nowMs = 0 trace, mp 10 becomes month 1 and day 1, and the year goes up by one.
    if (month <= 2) year += 1
    return "${year.toString().padStart(4, '0')}-" +
        "${month.toString().padStart(2, '0')}-" +
        day.toString().padStart(2, '0')
}

/** 比例转百分比（0.015 -> "1.5%"）。 */
internal fun gbMerchantRateText(rate: Double): String {
    if (rate.isNaN() || rate.isInfinite()) return "-"
    // The rate is clamped to 0..1 and stored as hundredths of a percent, for example 0.015 becomes
    // 150 and 1.5 becomes 10000, which shows as "100%".
    val percentHundredths = (rate.coerceIn(0.0, 1.0) * 10_000).roundToInt()
    val whole = percentHundredths / 100
    val frac = percentHundredths % 100
    // Trailing zeros are trimmed, so 150 gives "1.5%". A leading zero is kept, so 105 gives
    // "1.05%".
    return if (frac == 0) "$whole%" else "$whole.${frac.toString().padStart(2, '0').trimEnd('0')}%"
}

/**
 * 佣金比例（bp）转百分比文案，按十分之一百分点取一位小数（15 -> "1.5%"、20 -> "2%"）。
 */
internal fun gbMerchantBpPercentText(bp: Int): String {
    // Negative input is clamped to 0 and shows as "0%". Every whole 10 in the input adds one
    // percentage point.
    val tenths = bp.coerceAtLeast(0)
    val whole = tenths / 10
    val frac = tenths % 10
    return if (frac == 0) "$whole%" else "$whole.$frac%"
}

/** 拼官网完整链接。 */
internal fun gbMerchantWebUrl(path: String): String =
    GB_MERCHANT_WEB_BASE.trimEnd('/') + "/" + path.trimStart('/')

internal fun gbMerchantRevokeApplyStatusText(status: Int): String = when (status) {
    10 -> ""
    20 -> ""
    30 -> ""
    else -> ""
}

internal fun gbMerchantAppealStatusText(status: Int): String = when (status) {
    10 -> ""
    20 -> ""
    30 -> ""
    else -> ""
}

internal fun gbMerchantReviewStatusText(status: Int): String = when (status) {
    0 -> ""
    1 -> ""
    else -> "$status"
}

internal fun gbMerchantAuditText(status: Int): String = when (status) {
    0 -> ""
    10 -> ""
    20 -> ""
    30 -> ""
    40 -> ""
    else -> ""
}

/**
 * Status 20 and 40 share the accent color. Any unlisted status falls back to subText.
 */
internal fun gbMerchantAuditColor(status: Int): Color = when (status) {
    10 -> Color(0xFFEA580C)
    20 -> GroupBuyColors.accent
    30 -> Color(0xFF16A34A)
    40 -> GroupBuyColors.accent
    else -> GroupBuyColors.subText
}

internal fun gbMerchantDealStatusText(status: Int): String = when (status) {
    0 -> ""
    10 -> ""
    20 -> ""
    30 -> ""
    40 -> ""
    50 -> ""
    else -> ""
}

/**
 * Unlisted statuses, including 0, use hintText.
 */
internal fun gbMerchantDealStatusColor(status: Int): Color = when (status) {
    10 -> Color(0xFFEA580C)
    20 -> GroupBuyColors.accent
    30 -> Color(0xFF16A34A)
    40 -> GroupBuyColors.subText
    50 -> GroupBuyColors.accent
    else -> GroupBuyColors.hintText
}

internal fun gbMerchantDealTypeText(type: Int): String = when (type) {
    1 -> ""
    2 -> ""
    3 -> ""
    else -> ""
}

/** 分转元输入框文本，去掉多余的 0；非正数为空。 */
internal fun gbMerchantYuanInput(cents: Long): String {
    if (cents <= 0L) return ""
    val whole = cents / 100
    val frac = (cents % 100).toInt()
    if (frac == 0) return whole.toString()
    // One decimal place is shown when the second digit is zero, for example 150 gives "1.5", 105
    // gives "1.05" and 100 gives "1".
    if (frac % 10 == 0) return "$whole.${frac / 10}"
    return "$whole.${frac.toString().padStart(2, '0')}"
}

/** 元文本转分：只取数字，小数保留两位；负数或无法解析时为 0。 */
internal fun gbMerchantYuanToCents(text: String): Long {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return 0L
    val negative = trimmed.startsWith("-")
    val body = trimmed.removePrefix("-").removePrefix("+")
    val dot = body.indexOf('.')
    // Non-digit characters are dropped rather than rejected. An empty integer part counts as 0, so
    // ".5" parses as 50 cents.
    val intPart = (if (dot >= 0) body.substring(0, dot) else body).filter { it.isDigit() }.ifEmpty { "0" }
    // Only the first two fraction digits are kept and any later ones are cut off, for example
    // "12.345" gives 1234.
    val fracPart = (if (dot >= 0) body.substring(dot + 1) else "").filter { it.isDigit() }.take(2).padEnd(2, '0')
    // A digit string too long for Long gives 0 instead of throwing.
    val cents = intPart.toLongOrNull()?.let { it * 100 + (fracPart.toLongOrNull() ?: 0L) } ?: 0L
    // Any input with a leading "-" gives 0 cents, whatever its digits.
    if (negative) return 0L
    return cents
}

/** 商户角色文案；未知角色原样展示。 */
internal fun gbMerchantRoleText(role: String): String = when (role) {
    "verifier" -> ""
    "finance" -> ""
    "owner" -> ""
    "manager" -> ""
    else -> role.ifBlank { "" }
}

/** 团购订单状态文案；服务端给出文案时优先使用。 */
internal fun gbMerchantOrderStatusText(status: Int, serverText: String = ""): String = when {
    // Non-blank server text always wins, so the status code is only used when the server sends
    // none.
    serverText.isNotBlank() -> serverText
    status == 10 -> ""
    status == 20 -> ""
    status == 25 -> ""
    status == 30 -> ""
    status == 40 -> ""
    status == 50 -> ""
    status == 60 -> ""
    else -> ""
}

/** 核销记录状态文案。 */
internal fun gbMerchantVerifyStatusText(status: Int): String = when (status) {
    10 -> ""
    20 -> ""
    30 -> ""
    40 -> ""
    else -> ""
}

/** 退款单状态文案；服务端给出文案时优先使用。 */
internal fun gbMerchantRefundStatusText(status: Int, serverText: String = ""): String = when {
    // Same precedence as the order status: the server's text comes first.
    serverText.isNotBlank() -> serverText
    status == 10 -> ""
    status == 20 -> ""
    status == 30 -> ""
    status == 40 -> ""
    status == 50 -> ""
    status == 60 -> ""
    status == 70 -> ""
    else -> ""
}

/** 退款类型文案。 */
internal fun gbMerchantRefundTypeText(type: Int): String = when (type) {
    1 -> ""
    2 -> ""
    3 -> ""
    4 -> ""
    else -> ""
}

/** 券记录状态文案；服务端给出文案时优先使用。 */
internal fun gbMerchantVoucherStatusText(status: Int, serverText: String = ""): String = when {
    // Same precedence as the order status: the server's text comes first.
    serverText.isNotBlank() -> serverText
    status == 10 -> ""
    status == 20 -> ""
    status == 30 -> ""
    status == 40 -> ""
    status == 50 -> ""
    status == 60 -> ""
    status == 70 -> ""
    else -> ""
}

/**
 * 支付方式（pay_type）文案：空值显示 "-"，未知值直接原样展示。
 */
internal fun gbMerchantPayTypeText(payType: String): String = when (payType.lowercase()) {
    "wechat", "weixin", "wx", "wechat_app" -> ""
    "alipay", "alipay_app" -> ""
    "douyin", "douyin_app", "dy" -> ""
    "balance", "wallet" -> ""
    "" -> "-"
    else -> payType
}

/** 结算主体（subject_type）文案。 */
internal fun gbMerchantSubjectTypeText(type: Int): String = when (type) {
    // Any type other than 1 or 2 shows "-".
    1 -> ""
    2 -> ""
    else -> "-"
}

/**
 * 商户侧 ApiException 的展示文案：服务端已给出非空 message 时直接透出。
 */
internal fun gbMerchantErrorText(e: Throwable): String =
    (e as? ApiException)?.serverMessage?.takeIf { it.isNotBlank() } ?: ""

/**
 * The JvmName avoids a JVM signature clash with the top-level gbMerchantErrorText(Throwable).
 */
@JvmName("gbMerchantErrorTextExt")
internal fun Throwable.gbMerchantErrorText(): String = gbMerchantErrorText(this)

/**
 * 密码规则校验：
 * 长度 8-32，须同时包含字母和数字，确认密码需一致。通过返回 ""，否则返回原因。
 */
internal fun gbMerchantPasswordError(password: String, confirm: String): String {
    // Length is checked first, so a short password reports length even when it also has no digits.
    if (password.length < 8 || password.length > 32) return "密码长度需为 8-32 位"
    if (!password.any { it.isLetter() } || !password.any { it.isDigit() }) return "密码必须同时包含字母和数字"
    // An empty confirm value skips the match check, so the rule can be applied to a single field.
    if (confirm.isNotEmpty() && password != confirm) return "两次输入的密码不一致"
    return ""
}

/**
 * 密码输入框：单行、始终遮掩，空值时显示 hint。
 */
@Composable
internal fun GbMerchantPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
) {
    // The hint is a Text placed under the field, and the masking applies only to the displayed
    // text. value keeps the real characters.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .scrollIntoViewOnFocus()
            .registerImeTapRegion(),
        textStyle = TextStyle(color = GroupBuyColors.titleText, fontSize = 15.sp),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        cursorBrush = SolidColor(GroupBuyColors.accent),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                if (value.isEmpty()) Text(text = hint, color = GroupBuyColors.hintText, fontSize = 15.sp)
                inner()
            }
        },
    )
}

/** 商户侧卡片容器。 */
@Composable
internal fun GbMerchantCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Children are spaced 8dp apart inside a 14dp padded card that fills the available width.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, groupBuyCardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/** 卡片内分组标题。 */
@Composable
internal fun GbMerchantSectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier.fillMaxWidth(),
        color = GroupBuyColors.titleText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** 标签+值两列信息行：标签灰，值为空时显示 "-"。 */
@Composable
internal fun GbMerchantInfoRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = GroupBuyColors.titleText,
) {
    // The label column is a fixed 84dp wide and the value takes the rest through weight. Long
    // values wrap, and the label stays at the top.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            modifier = Modifier.width(84.dp),
            color = GroupBuyColors.subText,
            fontSize = 13.sp,
        )
        Text(
            text = value.ifBlank { "-" },
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}

/** 商户侧状态徽标（按传入的语义色着色）。 */
@Composable
internal fun GbMerchantStatusPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // A 10% alpha fill and a 45% alpha border are both derived from the same color, so one
    // argument gives a matching tint, outline and text.
    Box(
        modifier = modifier
            .background(color.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .border(0.5.dp, color.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(text = text, color = color, fontSize = 11.sp, maxLines = 1)
    }
}

/** 商户侧细分隔线。 */
@Composable
internal fun GbMerchantDivider(modifier: Modifier = Modifier) {
    // The caller's modifier is attached after the size and background, so it cannot change the
    // line's height or color.
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(GroupBuyColors.divider)
            .then(modifier),
    )
}

/**
 * 商户侧入口格：标题 + 提示，点击触发 onClick。
 */
@Composable
internal fun GbMerchantEntryCell(
    label: String,
    hint: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clickable is applied before the padding, so the whole padded cell responds to taps.
    Column(
        modifier = modifier
            .background(GroupBuyColors.cardBg, groupBuyCardShape)
            .groupBuyClickable(onClick)
            .padding(vertical = 16.dp, horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        Text(text = hint, color = GroupBuyColors.hintText, fontSize = 11.sp, maxLines = 1)
    }
}
