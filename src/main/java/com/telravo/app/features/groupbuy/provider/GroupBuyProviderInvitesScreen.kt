package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.GroupBuyProviderBinding
import com.telravo.app.api.model.GroupBuyProviderInvite
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/** 拓展绑定：邀请码管理与商家绑定记录审核。 */
class GroupBuyProviderInvitesScreen : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel { GroupBuyProviderInvitesScreenModel() }
        val tab by model.tab.collectAsState()
        val loading by model.loading.collectAsState()
        val invites by model.invites.collectAsState()
        val bindings by model.bindings.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        val creating by model.creating.collectAsState()
        val createdCode by model.createdCode.collectAsState()
        val actingId by model.actingId.collectAsState()
        var showCreateSheet by remember { mutableStateOf(false) }

        // Keyed on expired so it re-runs only when that flag changes. Replace rather than push, so
        // back cannot return to this screen once the session has expired.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen()) }

        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar("拓展绑定") { AppNavigator.pop() }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    GbProviderTab(
                        "邀请码（${invites.size}）",
                        tab == 0,
                        { model.setTab(0) },
                        Modifier.weight(1f),
                    )
                    GbProviderTab(
                        "绑定记录（${bindings.size}）",
                        tab == 1,
                        { model.setTab(1) },
                        Modifier.weight(1f),
                    )
                }

                // The full-page loader shows only while both lists are still empty. A reload with
                // data already present keeps the existing cards on screen.
                if (loading && invites.isEmpty() && bindings.isEmpty()) {
                    GroupBuyLoading(Modifier.weight(1f))
                } else {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // One error line serves both tabs, and it is also passed into the create
                        // sheet.
                        if (error.isNotBlank()) MerchantErrorLine(error)

                        // Tab 0 is invites. Any other value falls through to bindings.
                        if (tab == 0) {
                            // The button only opens the sheet. It stays disabled while a create
                            // request is in flight.
                            MerchantPrimaryButton("生成邀请码", enabled = !creating, loading = creating) {
                                showCreateSheet = true
                            }
                            // The empty hint is hidden while an error shows, so a failed load does
                            // not read as "no invites yet".
                            if (invites.isEmpty() && error.isBlank()) {
                                GbProviderEmpty("还没有邀请码。生成后把码发给商家，商家在 App 里输入即可发起绑定。")
                            }
                            // actingId holds one id at a time. Only the card whose id matches
                            // shows its acting state, across invites and bindings alike.
                            invites.forEach { invite ->
                                InviteCard(
                                    invite = invite,
                                    acting = actingId == invite.id,
                                    onRevoke = { model.revoke(invite.id) },
                                    onCopy = {
                                        PlatformClipboard.copy(invite.code)
                                        AppToast.show("邀请码已复制")
                                    },
                                )
                            }
                        } else {
                            if (bindings.isEmpty() && error.isBlank()) GbProviderEmpty("暂无绑定记录")
                            bindings.forEach { binding ->
                                BindingCard(
                                    binding = binding,
                                    acting = actingId == binding.id,
                                    onConfirm = { model.confirm(binding.id) },
                                    onReject = { model.reject(binding.id) },
                                )
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }

            // Submitting does not hide the sheet here. Closing is left to the callback passed to
            // model.create, so the sheet stays open until that callback runs.
            if (showCreateSheet) {
                CreateInviteSheet(
                    creating = creating,
                    error = error,
                    onClose = { showCreateSheet = false },
                    onCreate = { maxUses, expiresInHours ->
                        model.create(maxUses, expiresInHours) { showCreateSheet = false }
                    },
                )
            }

            // 生成成功后的邀请码结果浮层
            if (createdCode.isNotBlank()) {
                // This is drawn after the page Column inside the same Box, so it sits on top at
                // the bottom edge. It shows on either tab and stays until clearCreatedCode empties
                // the code.
                Box(Modifier.fillMaxWidth().padding(16.dp).align(Alignment.BottomCenter)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(GroupBuyColors.titleText, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "新邀请码：$createdCode",
                            Modifier.weight(1f),
                            color = GroupBuyColors.cardBg,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "复制",
                            Modifier
                                .groupBuyClickable {
                                    // This copies the newly created code held by the model, not
                                    // any entry from the invites list.
                                    PlatformClipboard.copy(createdCode)
                                    AppToast.show("邀请码已复制")
                                }
                                .padding(horizontal = 10.dp, vertical = 2.dp),
                            color = GroupBuyColors.accentSoft,
                            fontSize = 13.sp,
                        )
                        Text(
                            "关闭",
                            Modifier.groupBuyClickable { model.clearCreatedCode() },
                            color = GroupBuyColors.accentSoft,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}
