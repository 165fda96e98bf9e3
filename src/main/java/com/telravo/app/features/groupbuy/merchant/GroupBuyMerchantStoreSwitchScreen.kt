/*
 * Shows the merchant stores the user can switch into, split into stores already logged in on this
 * device and accepted server-side store links that no local session covers yet. Content collects
 * the screen model's flows for sessions, links, loading, error, the busy item id, expiry and
 * switch completion, and sends every tap back to the model through switchToLocal, remove or enter.
 * Navigation is driven by state: an expired flag replaces this screen with the login screen, and a
 * finished switch pops it. LocalSessionCard and RemoteLinkCard turn the active, valid and busy
 * flags into badges and enabled or disabled ActionPill buttons.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.GroupBuyMerchantStoreLink
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantColors
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.features.groupbuy.components.groupBuyClickable

/**
 * 切换店铺：分"本机已登录 session"和"服务端绑定的可用门店"两段展示。
 */
class GroupBuyMerchantStoreSwitchScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen rather than to one composition, so the
        // collected flows and any action in progress survive recomposition.
        val screenModel = rememberScreenModel { GroupBuyMerchantStoreSwitchScreenModel() }
        val sessions by screenModel.sessions.collectAsState()
        val acceptedLinks by screenModel.acceptedLinks.collectAsState()
        val loading by screenModel.loading.collectAsState()
        val error by screenModel.error.collectAsState()
        val actioningId by screenModel.actioningId.collectAsState()
        val expired by screenModel.expired.collectAsState()
        val switchDone by screenModel.switchDone.collectAsState()

        // Keyed on expired, so this runs once each time the flag changes. Replace rather than push
        // is used, so back from the login screen does not return to a store list whose session has
        // lapsed.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
        // Keyed on switchDone. Popping hands control back to the previous screen once the model
        // reports that a local or remote switch has finished.
        LaunchedEffect(switchDone) {
            if (switchDone) AppNavigator.pop()
        }
        val isTop = LocalIsTopScreen.current
        // This runs on every change of isTop but only calls onBecomeTop when the value turns true,
        // for example when a screen pushed above this one is popped.
        LaunchedEffect(isTop) {
            if (isTop) screenModel.onBecomeTop()
        }

        // When no session is active, the id falls back to an empty string, so the active
        // comparison below fails for every session with a non-empty id.
        val activeId = GroupBuyMerchantSession.activeSession()?.id.orEmpty()
        // 已在本机登录过的门店不再出现在服务端列表中
        val localLinkIds = sessions.mapNotNull { it.linkId.takeIf { id -> id.isNotBlank() } }.toSet()
        // Blank linkIds are dropped first so they filter nothing. With sessions whose linkIds are
        // "a" and "" and links "a" and "b", only link "b" is listed under the server section.
        val remoteLinks = acceptedLinks.filter { it.id !in localLinkIds }

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "切换店铺", onBack = { AppNavigator.pop() })

            // The full-page spinner appears only while loading with nothing to show. Once either
            // list has content, it stays on screen during later reloads.
            if (loading && sessions.isEmpty() && remoteLinks.isEmpty()) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { StoreSectionTitle("选择要进入的店铺") }
                    item { SwitchEmptyHint("本机已登录的店铺可直接进入，服务端绑定的门店需邮箱密码登录") }
                    item(content = ComposableSingletons.currentMerchantLabel)
                    item(content = ComposableSingletons.inviteMerchantCard)
                    // The error line sits above both sections, so a failed switch, remove or enter
                    // shows its message without hiding the lists.
                    if (error.isNotBlank()) {
                        item { MerchantErrorLine(text = error) }
                    }
                    item { StoreSectionTitle("已在本机登录的店铺") }
                    if (sessions.isEmpty()) {
                        item {
                            SwitchEmptyHint("本机尚无登录记录，可用下方「服务端绑定的门店」入口")
                        }
                    } else {
                        // The "session-" and "link-" prefixes keep keys distinct across the two
                        // sections of one LazyColumn. A session and a link that both have id "7"
                        // become "session-7" and "link-7".
                        items(sessions, key = { "session-${it.id}" }) { session ->
                            LocalSessionCard(
                                session = session,
                                active = session.id == activeId,
                                busy = actioningId == session.id,
                                onSwitch = { screenModel.switchToLocal(session) },
                                onRemove = { screenModel.remove(session) },
                            )
                        }
                    }
                    // The server section always renders its title, even when every accepted link
                    // is already covered by a local session and only the empty hint follows.
                    item { StoreSectionTitle("服务端绑定的门店") }
                    if (remoteLinks.isEmpty()) {
                        item {
                            SwitchEmptyHint("暂无服务端绑定的门店")
                        }
                    } else {
                        // A single actioningId is shared with the session cards, so a card shows
                        // busy whenever the model's current target id equals this link's id.
                        items(remoteLinks, key = { "link-${it.id}" }) { link ->
                            RemoteLinkCard(
                                link = link,
                                busy = actioningId == link.id,
                                onEnter = { screenModel.enter(link) },
                            )
                        }
                    }
                    // The trailing spacer leaves room below the last card, on top of the list's
                    // content padding.
                    item { Spacer(Modifier.height(16.dp)) }
                }
            }
        }
    }
}

@Composable
private fun StoreSectionTitle(text: String) {
    Text(
        text = text,
        fontSize = 14.sp,
        color = GroupBuyColors.titleText,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
private fun SwitchEmptyHint(text: String) {
    Text(
        text = text,
        fontSize = 11.sp,
        color = GroupBuyColors.hintText,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
fun LocalSessionCard(
    session: GroupBuyMerchantSessionEntry,
    active: Boolean,
    busy: Boolean,
    onSwitch: () -> Unit,
    onRemove: () -> Unit
) {
    // Validity is read once per composition and drives both the expiry notice and whether the
    // switch button is enabled.
    val valid = session.isValid()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = session.displayName,
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The delegate badge comes before the active badge. Only the active badge gets start
            // padding, so two badges side by side are separated.
            if (session.isDelegate) {
                GbMerchantStatusPill("连锁绑定", GroupBuyColors.star)
            }
            if (active) {
                Box(modifier = Modifier.padding(start = 6.dp)) {
                    GbMerchantStatusPill("当前", Color(0xFF16A34A))
                }
            }
        }
        // The merchant row is skipped when it is blank or would repeat the title.
        if (session.merchantName.isNotBlank() && session.merchantName != session.displayName) {
            GbMerchantInfoRow("商家", session.merchantName)
        }
        GbMerchantInfoRow("账号角色", gbMerchantRoleText(session.role))
        if (!valid) {
            Text(
                "登录态已过期，请重新登录或移除",
                color = GroupBuyColors.accent,
                fontSize = 11.sp
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (active) {
                Text(
                    "当前使用中",
                    color = Color(0xFF16A34A),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 9.dp)
                )
            } else {
                // Branch order matters: busy outranks invalid and delegate. A busy, expired
                // session shows the busy text, but it stays disabled because enabled needs both
                // valid and not busy.
                ActionPill(
                    text = when {
                        busy -> "切换中…"
                        !valid -> "已失效"
                        session.isDelegate -> "切换到该店铺（绑定的）"
                        else -> "切换到该店铺"
                    },
                    enabled = valid && !busy,
                    accent = true,
                    modifier = Modifier.weight(1f),
                    onClick = onSwitch
                )
            }
            // The cases are: an inactive session gets switch and remove; an active valid session
            // gets only the in-use label; an active expired session gets the label plus remove, so
            // a stale current login can still be cleared.
            if (!(active && valid)) {
                ActionPill(
                    text = when {
                        busy -> "处理中…"
                        session.isDelegate -> "解除绑定"
                        else -> "移除"
                    },
                    enabled = !busy,
                    accent = false,
                    modifier = Modifier.weight(1f),
                    onClick = onRemove
                )
            }
        }
    }
}

@Composable
fun RemoteLinkCard(
    link: GroupBuyMerchantStoreLink,
    busy: Boolean,
    onEnter: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = link.targetMerchantName.ifBlank { "目标商家" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Every card in this section gets the accepted badge with no condition checked here.
            // The screen only passes in acceptedLinks.
            GbMerchantStatusPill("已接受", Color(0xFF16A34A))
        }
        GbMerchantInfoRow("商铺", link.displayStoreName)
        GbMerchantInfoRow("店铺码", link.targetStoreCode)
        if (link.remark.isNotBlank()) {
            GbMerchantInfoRow("备注", link.remark)
        }
        // This is the card's only action. It is disabled while busy and otherwise always enabled,
        // because remote links carry no validity flag.
        ActionPill(
            text = if (busy) "切换中…" else "切换到该店铺（绑定的）",
            enabled = !busy,
            accent = true,
            onClick = onEnter
        )
    }
}

@Composable
private fun ActionPill(
    text: String,
    enabled: Boolean,
    accent: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The click modifier is attached only when enabled. A disabled pill ignores taps entirely
    // instead of just looking grey.
    Box(
        modifier = modifier
            .height(36.dp)
            .background(
                if (accent) GroupBuyColors.accentSoft
                else GroupBuyColors.tagBg,
                RoundedCornerShape(18.dp)
            )
            .then(
                if (enabled) Modifier.groupBuyClickable(onClick) else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = when {
                !enabled -> GroupBuyColors.hintText
                accent -> GroupBuyColors.accent
                else -> GroupBuyColors.subText
            },
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}
