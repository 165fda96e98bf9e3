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
import com.telravo.app.features.groupbuy.components.GroupBuyDimens
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantColors
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton

/**
 * 切换店铺：分"本机已登录 session"和"服务端绑定的可用门店"两段展示。
 */
class GroupBuyMerchantStoreSwitchScreen : Screen {

    @Composable
    override fun Content() {
        val screenModel = rememberScreenModel { GroupBuyMerchantStoreSwitchScreenModel() }
        val sessions by screenModel.sessions.collectAsState()
        val acceptedLinks by screenModel.acceptedLinks.collectAsState()
        val loading by screenModel.loading.collectAsState()
        val error by screenModel.error.collectAsState()
        // A single id marks the card being acted on. It is compared against both session ids and
        // link ids, which disables that card's buttons.
        val actioningId by screenModel.actioningId.collectAsState()
        val expired by screenModel.expired.collectAsState()
        val switchDone by screenModel.switchDone.collectAsState()

        // Use replace instead of push so that going back from the login screen does not return to
        // this screen after expiry.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
        // Close the screen once a switch finishes. The effect is keyed on the flag, so it only
        // runs when the value changes.
        LaunchedEffect(switchDone) {
            if (switchDone) AppNavigator.pop()
        }
        val isTop = LocalIsTopScreen.current
        // Notify the model each time this screen becomes the top screen again, including on first
        // composition. For example, this happens after returning from a login screen pushed from
        // here.
        LaunchedEffect(isTop) {
            if (isTop) screenModel.onBecomeTop()
        }

        val activeId = GroupBuyMerchantSession.activeSession()?.id.orEmpty()
        // 已在本机登录过的门店不再出现在服务端列表中
        val localLinkIds = sessions.mapNotNull { it.linkId.takeIf { id -> id.isNotBlank() } }.toSet()
        // Drop server links that already have a local session so each store appears only once, and
        // the local entry wins. Blank linkIds are skipped first, so a session without a link never
        // hides a server entry.
        val remoteLinks = acceptedLinks.filter { it.id !in localLinkIds }

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "切换店铺", onBack = { AppNavigator.pop() })

            // Show the full-page spinner only when loading and there is nothing to list. During a
            // refresh with data already present, the list stays visible.
            if (loading && sessions.isEmpty() && remoteLinks.isEmpty()) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { StoreSectionTitle("选择要进入的店铺") }
                    item { EmptyHint("本机已登录的店铺可直接进入，服务端绑定的门店需邮箱密码登录") }
                    // The error appears inside the list, so it is not visible while the full-page
                    // spinner is showing.
                    if (error.isNotBlank()) {
                        item { MerchantErrorLine(text = error) }
                    }
                    item { StoreSectionTitle("已在本机登录的店铺") }
                    if (sessions.isEmpty()) {
                        item {
                            EmptyHint("本机尚无登录记录，可用下方「服务端绑定的门店」入口")
                        }
                    } else {
                        // The "session-" prefix keeps these keys distinct from the "link-" keys
                        // below. LazyColumn keys must be unique across all items, and a session id
                        // could equal a link id.
                        items(sessions, key = { "session-${it.id}" }) { session ->
                            LocalSessionCard(
                                session = session,
                                isActive = session.id == activeId,
                                actioning = actioningId == session.id,
                                onEnter = { screenModel.switchToLocal(session) },
                                onRemove = { screenModel.remove(session) },
                            )
                        }
                    }
                    item { StoreSectionTitle("服务端绑定的门店") }
                    if (remoteLinks.isEmpty()) {
                        item {
                            EmptyHint("暂无服务端绑定的门店")
                        }
                    } else {
                        // The "link-" prefix keeps these keys from clashing with session keys in
                        // the same list.
                        items(remoteLinks, key = { "link-${it.id}" }) { link ->
                            RemoteLinkCard(
                                link = link,
                                actioning = actioningId == link.id,
                                onEnter = { screenModel.enter(link) },
                            )
                        }
                    }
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
        fontSize = GroupBuyDimens.sp14,
        color = GroupBuyColors.textPrimary,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
private fun EmptyHint(text: String) {
    Text(
        text = text,
        fontSize = GroupBuyDimens.sp11,
        color = GroupBuyColors.textHint,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
private fun LocalSessionCard(
    session: GroupBuyMerchantSessionEntry,
    isActive: Boolean,
    actioning: Boolean,
    onEnter: () -> Unit,
    onRemove: () -> Unit,
) {
    // If the display name is blank, fall back to the session id so the card title is never empty.
    val name = session.shopDisplayName.ifBlank { "店铺 ${session.id}" }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(GroupBuyDimens.cornerCard))
            .background(if (isActive) MerchantColors.accentSoft else GroupBuyColors.cardBg)
            .padding(GroupBuyDimens.cardPadding),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(name, fontSize = GroupBuyDimens.sp14, fontWeight = FontWeight.SemiBold, color = GroupBuyColors.textPrimary)
            Text("${session.email} · 本机已登录", fontSize = GroupBuyDimens.sp11, color = GroupBuyColors.textHint)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MerchantPrimaryButton(
                    text = if (isActive) "进入（当前）" else "进入",
                    onClick = onEnter,
                    modifier = Modifier.weight(1f),
                    height = 38,
                    enabled = !actioning,
                )
                // Remove is disabled along with Enter while an action on this session is running,
                // so the two cannot overlap.
                MerchantSecondaryButton(text = "移除", onClick = onRemove, width = 70, height = 38, enabled = !actioning)
            }
        }
    }
}

@Composable
private fun RemoteLinkCard(
    link: GroupBuyMerchantStoreLink,
    actioning: Boolean,
    onEnter: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(GroupBuyDimens.cornerCard))
            .background(GroupBuyColors.cardBg)
            .padding(GroupBuyDimens.cardPadding),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(link.shopName, fontSize = GroupBuyDimens.sp14, fontWeight = FontWeight.SemiBold, color = GroupBuyColors.textPrimary)
            Text("店铺 #${link.shopId}  ·  服务端绑定（需邮箱密码登录）", fontSize = GroupBuyDimens.sp11, color = GroupBuyColors.textHint)
            MerchantPrimaryButton(
                text = "进入",
                onClick = onEnter,
                enabled = !actioning,
                height = 40,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
