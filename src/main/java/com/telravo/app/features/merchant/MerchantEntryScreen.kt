/*
 * Shows the merchant entry page. The screen gathers identity state from MerchantIdentityManager
 * flows and the loading and error state from its screen model, then passes it all to
 * shopIdentityCard. That function maps the values to a badge, a tone, a click action and an
 * optional notice. The screen draws the result as an IdentityCard row, and when a notice is
 * present it adds a notice block with a primary or secondary button. Each time the screen becomes
 * the top screen again, it re-reads MerchantSession validity and starts a refresh, so coming back
 * from the apply, auth or real-name screens updates the card.
 */
package com.telravo.app.features.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopTopBar
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.shop
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.features.profile.settings.RealNameAuthScreen
import com.telravo.app.features.shop.components.clickableNoRipple

/**
 * 经营商品、订单、售后与结算的商城身份入口。
 */
class MerchantEntryScreen : Screen {
    @Composable
    override fun Content() {
        // The screen model is kept across recompositions by rememberScreenModel and supplies the
        // refreshing and error flows used below.
        val screenModel = rememberScreenModel { MerchantEntryScreenModel() }
        val mine by MerchantIdentityManager.mine.collectAsState()
        val status by MerchantIdentityManager.status.collectAsState()
        val realnameOk by MerchantIdentityManager.realnameOk.collectAsState()
        val rejectReason by MerchantIdentityManager.rejectReason.collectAsState()
        val refreshing by screenModel.refreshing.collectAsState()
        val error by screenModel.error.collectAsState()
        val isTopScreen = LocalIsTopScreen.current
        // sessionReady is plain Compose state, not a flow, so it changes only when the effect
        // below assigns it again.
        var sessionReady by remember { mutableStateOf(MerchantSession.isValid()) }

        // Keyed on isTopScreen, so it runs on first composition and again each time the flag
        // flips; it acts only when the flag is true, so leaving the top does nothing and returning
        // repeats the session check and refresh.
        LaunchedEffect(isTopScreen) {
            if (isTopScreen) {
                sessionReady = MerchantSession.isValid()
                screenModel.refresh()
            }
        }

        // Both flags require mine to be null, so once data exists a later refresh or error leaves
        // the last known state on screen. Example: mine null, refreshing false, error "" gives
        // loading; mine null, refreshing false, error "timeout" gives failed.
        val identityCard = shopIdentityCard(
            loading = mine == null && (refreshing || error.isBlank()),
            failed = mine == null && !refreshing && error.isNotBlank(),
            error = error,
            realnameOk = realnameOk,
            status = status,
            rejectReason = rejectReason,
            sessionValid = sessionReady,
            onRetry = screenModel::refresh
        )

        // The top bar sits outside the scrolling column, and weight(1f) gives that column the
        // remaining height, so only the content below the bar scrolls.
        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar("商城商家", onBack = { AppNavigator.pop() })
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                Spacer(Modifier.height(16.dp))
                IdentityCard(
                    Iconsax.Outline.shop,
                    ShopColors.accent,
                    ShopColors.accentSoft,
                    "商城商家",
                    "经营商品、订单、售后与结算",
                    identityCard.badge,
                    identityCard.tone,
                    identityCard.onClick
                )
                // The notice area appears only when the chosen state carries a notice, and a
                // button appears only when its action is non-null; notice.primary picks the button
                // style.
                identityCard.notice?.let { notice ->
                    Spacer(Modifier.height(16.dp))
                    MerchantNoticeBlock(notice.title, notice.message)
                    notice.action?.let { action ->
                        Spacer(Modifier.height(12.dp))
                        if (notice.primary) {
                            MerchantPrimaryButton(notice.actionText, onClick = action)
                        } else {
                            MerchantSecondaryButton(notice.actionText, onClick = action)
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** 商家身份卡：按「实名 × 入驻」状态产出标题/点击/说明卡 */
internal fun shopIdentityCard(
    loading: Boolean,
    failed: Boolean,
    error: String,
    realnameOk: Boolean,
    status: String?,
    rejectReason: String,
    sessionValid: Boolean,
    onRetry: () -> Unit,
): ShopIdentityCard {
    // The checks run in a fixed order: loading, failed, real-name, each known status, then
    // session. The first match returns, so a missing real-name check hides whatever the merchant
    // status is.
    if (loading) return ShopIdentityCard("加载中…", StatusTone.Neutral, null)
    // 加载失败：点击卡片或说明卡上的按钮都会重试
    if (failed) return ShopIdentityCard(
        badge = "加载失败",
        tone = StatusTone.Danger,
        onClick = onRetry,
        notice = CardNotice(
            title = "商家状态加载失败",
            message = error.ifBlank { "商家状态加载失败，请稍后重试" },
            actionText = "重试", action = onRetry, primary = true
        ),
    )
    // No action argument is passed to this notice, so tapping the card is the route to
    // RealNameAuthScreen here.
    if (!realnameOk) return ShopIdentityCard(
        badge = "未完成实名", tone = StatusTone.Warning,
        onClick = { AppNavigator.push(RealNameAuthScreen()) },
        notice = CardNotice(
            title = "需先完成实名认证",
            message = "入驻开店需要通过实名认证。实名认证在「我的 → 设置 → 实名认证」里完成，需要刷脸验证。"
        ),
    )
    // 审核态只在实名已过时才显示——实名没过就只能先去过实名
    if (status == "none") return ShopIdentityCard("未入驻", StatusTone.Warning, onClick = { AppNavigator.push(MerchantApplyScreen()) })
    // A null onClick means IdentityCard adds no click modifier, so the card does nothing when
    // tapped; the button calls MerchantIdentityManager.refreshAsync rather than
    // screenModel.refresh.
    if (status == "pending") return ShopIdentityCard(
        badge = "审核中", tone = StatusTone.Warning, onClick = null,
        notice = CardNotice(
            title = "入驻申请审核中",
            message = "平台会在 1 个工作日内处理，通过后这里就会变成「已入驻 · 待登录」。",
            actionText = "刷新状态", action = { MerchantIdentityManager.refreshAsync() },
        ),
    )
    // The card tap and the primary button both push MerchantApplyScreen; a blank rejectReason
    // falls back to the default message.
    if (status == "rejected") return ShopIdentityCard(
        badge = "已驳回", tone = StatusTone.Danger,
        onClick = { AppNavigator.push(MerchantApplyScreen()) },
        notice = CardNotice(
            title = "入驻申请未通过", primary = true,
            message = rejectReason.ifBlank { "平台未通过本次申请，可以修改资料后重新提交。" },
            actionText = "修改后重新申请", action = { AppNavigator.push(MerchantApplyScreen()) },
        ),
    )
    // Any status other than none, pending or rejected, null included, falls through to the settled
    // branches. A valid session opens MerchantHomeScreen with replace rather than push.
    if (sessionValid) return ShopIdentityCard("已入驻 · 已登录", StatusTone.Success, onClick = { AppNavigator.replace(MerchantHomeScreen()) })
    // Without a valid session the tap pushes MerchantAuthScreen; the entry effect checks
    // MerchantSession again once this screen is back on top.
    return ShopIdentityCard(
        badge = "已入驻 · 待登录", tone = StatusTone.Success,
        onClick = { AppNavigator.push(MerchantAuthScreen()) },
        notice = CardNotice(
            title = "已入驻，待登录",
            message = "用手机号或荟音号登录商家中心：密码即你的荟音账号登录密码，也可以切换成短信验证码登录。登录后 7 天内免重复登录。",
        ),
    )
}

/* ======== 身份卡组件 ======== */

@androidx.compose.runtime.Composable
private fun IdentityCard(
    icon: androidx.compose.ui.graphics.vector.ImageVector, iconTint: Color, iconBg: Color,
    title: String, subtitle: String, badge: String, tone: StatusTone, onClick: (() -> Unit)?
) {
    // The click modifier is attached only when onClick is non-null; the chevron at the end is
    // drawn either way.
    Row(
        modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg, RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickableNoRipple(onClick) else Modifier).padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is a 24dp glyph centred in a 46dp square that uses the soft accent background.
        Box(Modifier.size(46.dp).background(iconBg, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
            Icon(icon, null, modifier = Modifier.size(24.dp), tint = iconTint)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        // weight(1f) lets the title and subtitle take all the spare width, which pushes the badge
        // and chevron to the right edge; the subtitle is cut with an ellipsis after two lines.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ShopColors.titleText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            androidx.compose.foundation.layout.Spacer(Modifier.height(3.dp))
            Text(subtitle, color = ShopColors.subText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        // The badge colours come from tone.fg and tone.bg, and maxLines = 1 keeps it a single pill
        // even when the text is long.
        Text(
            text = badge, fontSize = 11.sp, fontWeight = FontWeight.Medium, color = tone.fg, maxLines = 1,
            modifier = Modifier.background(tone.bg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp)
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
        Text("›", color = ShopColors.hintText, fontSize = 18.sp)
    }
}
