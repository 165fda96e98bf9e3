/*
 * Lets the user configure tipping for a group by picking one receiving member and entering a
 * minimum amount per tip, then saving both to the wallet backend. When the screen opens, a keyed
 * effect fills the amount from RewardSettingCache and loads the group members, then reselects the
 * saved receiver once the members arrive. The amount is kept as text in yuan and converted to fen
 * on each recomposition. Saving is allowed only when a member is chosen, the amount is positive
 * and no save is already running. A successful save fetches the remote setting again into the
 * cache, reports the choice through onSave and pops the screen.
 */
package com.telravo.app.features.tips

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.WalletApi
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.transfer.loadGroupMembers
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.chat.widgets.GroupMemberPickerSheet
import com.telravo.app.openim.OpenIMGroupMembersInfo

import kotlinx.coroutines.launch

/**
 * 打赏设置页。
 * 先从群成员列表选中一个接收人，再填每笔最低打赏金额。
 * 复用 [GroupMemberPickerSheet] 作为选人界面。
 */
class TipSettingsScreen(
    private val peerGroupID: String = "",
    private val onSave: (String, String, String, Double) -> Unit = { _, _, _, _ -> },
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val manager = LocalFocusManager.current

        // ── 接收成员 ─────────────────────────────────────────────────
        var selectedMember by remember { mutableStateOf<OpenIMGroupMembersInfo?>(null) }
        var members by remember { mutableStateOf<List<OpenIMGroupMembersInfo>>(emptyList()) }
        // The header and the picker sheet both read this flag. It is set true before loading
        // starts and set false only inside the load callback.
        var isLoadingMembers by remember { mutableStateOf(false) }
        var showMemberSheet by remember { mutableStateOf(false) }

        // ── 每笔最低打赏 ─────────────────────────────────────────────
        var minAmountText by remember { mutableStateOf("") }
        // Stays true from the tap on save until the request ends either way, which keeps the
        // button disabled so a second tap cannot start a parallel request.
        var saving by remember { mutableStateOf(false) }

        // 加载时：先从缓存回填已保存的设置，再加载群成员，把已存的接收人也回填进来。
        LaunchedEffect(peerGroupID) {
            // A blank group ID skips both the cache and the member loading, so the list and the
            // amount stay empty and save stays disabled.
            if (peerGroupID.isBlank()) return@LaunchedEffect
            // 1. 最低金额：取自缓存
            val setting = RewardSettingCache.get(peerGroupID)
            if (setting != null) {
                val min = setting.minRewardAmount.toLong()
                // The cached value is treated as fen and shown as yuan: 12345 gives "123.45" and
                // 10005 gives "100.05". Zero or a negative value leaves the field empty.
                if (min > 0) minAmountText = "${min / 100}.${(min % 100).let { if (it == 0L) "00" else it.toString().padStart(2, '0') }}".let {
                    // 整数不带 .00：min=10000 → "100"
                    if (min % 100 == 0L) "${min / 100}" else it
                }
            }
            // 2. 接收成员列表
            isLoadingMembers = true
            loadGroupMembers(peerGroupID) { loaded ->
                val myId = AccountManager.getCurrentServerUserId()
                // The current user is removed so nobody can pick themselves. If no user ID is
                // known, the full list is kept.
                members = if (myId.isNotBlank()) loaded.filter { it.userID != myId } else loaded
                // 把已存的接收人回填为默认选中
                setting?.takeIf { it.receiverUserNo.isNotBlank() }?.let { saved ->
                    selectedMember = members.find { it.userID == saved.receiverUserNo }
                }
                // The saved receiver is looked up in the filtered list, so nothing is preselected
                // if it is not there. Only after that is the loading flag cleared.
                isLoadingMembers = false
            }
        }

        // 打赏额输入为元（最多两位小数），换算成分。
        val minAmountYuan = minAmountText.toDoubleOrNull() ?: 0.0
        // "12.34" becomes 1234 fen. Rounding absorbs floating error, since 0.29 × 100 evaluates to
        // 28.999… and still rounds to 29.
        val minAmountFen = Math.round(minAmountYuan * 100)
        val canSave = selectedMember != null && minAmountYuan > 0.0 && !saving

        // peerGroupID 形如 "sg_{bizId}"，取出数字得到业务域群 ID
        val bizGroupID = peerGroupID.removePrefix("sg_").toLongOrNull() ?: 0L

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(manager),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Shows the selected member or a loading state, and tapping it opens the picker
                // sheet below.
                TipHeader(
                    member = selectedMember,
                    isLoading = isLoadingMembers,
                    onTapMember = { showMemberSheet = true },
                )

                Spacer(Modifier.height(12.dp))

                TipFormCard(
                    minAmountText = minAmountText,
                    onMinAmountChange = { newValue ->
                        // 最多六位整数，最多两位小数
                        if (newValue.isEmpty() || Regex("^\\d{0,6}(\\.\\d{0,2})?$").matches(newValue)) {
                            // Accepts input such as "123456.78", ".5" or "12.", but rejects
                            // "1234567" or "1.234" and keeps the previous text. A lone "." parses
                            // as 0, which keeps save disabled.
                            minAmountText = newValue
                        }
                    },
                )

                Spacer(Modifier.height(24.dp))

                TipSaveButton(
                    enabled = canSave,
                    saving = saving,
                    onClick = {
                        val member = selectedMember ?: return@TipSaveButton
                        saving = true
                        scope.launch {
                            try {
                                // Sends the numeric business group ID and the amount in fen, and a
                                // null result counts as failure.
                                val result = WalletApi.setRewardSetting(
                                    groupId = bizGroupID,
                                    receiverUserNo = member.userID,
                                    minRewardAmount = minAmountFen,
                                    false,
                                )
                                if (result == null) {
                                    AppToast.show("保存失败，请稍后重试")
                                } else {
                                    // 重新拉取远端最新配置，写入缓存。
                                    WalletApi.getRewardSetting(peerGroupID, false)?.let {
                                        // Fetched by the prefixed peer ID so that the next opening
                                        // of this screen is filled from the cache. If the fetch
                                        // returns null, the old cache entry is kept.
                                        RewardSettingCache.put(peerGroupID, it)
                                    }
                                    AppToast.show("打赏设置已保存")
                                    // The callback receives the amount in yuan as typed, not the
                                    // fen value sent to the server.
                                    onSave(
                                        member.userID,
                                        member.nickname,
                                        member.faceURL,
                                        minAmountYuan,
                                    )
                                    navigator.pop()
                                }
                            } catch (e: Exception) {
                                // Exceptions from either call land here, including a failed fetch
                                // after a successful save, in which case the screen stays open.
                                AppToast.show("保存失败：" + e.message)
                            } finally {
                                // Runs on success, failure and exception alike, so the button
                                // becomes usable again.
                                saving = false
                            }
                        }
                    },
                )

                Spacer(Modifier.height(32.dp))
            }
        }

        // 复用群成员 picker sheet
        if (showMemberSheet) {
            // Shown over the page while the flag is set. Choosing a member replaces the selection
            // and closes the sheet, while dismissing leaves the selection unchanged.
            GroupMemberPickerSheet(
                members = members,
                isLoading = isLoadingMembers,
                onDismiss = { showMemberSheet = false },
                onSelect = { m ->
                    selectedMember = m
                    showMemberSheet = false
                },
            )
        }
    }
}
