/*
 * Shows a screen that deletes every local chat record after a confirmation dialog. Tapping the
 * card sets confirming, which shows the dialog. Confirming sets clearing and asks
 * OpenIMMessageManager to delete all local messages. Only when that call reports success are the
 * conversation snapshots in ChatDatabaseManager deleted too. Both callback paths reset clearing
 * and show a toast with the result.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageManager

/**
 * 清空聊天：删除本机全部聊天记录与会话快照（服务器消息保留）。
 */
class ClearChatScreen : Screen {
    @Composable
    override fun Content() {
        // confirming shows the dialog, and clearing disables the card and changes its text while
        // deletion runs. Both are kept with remember only.
        var confirming by remember { mutableStateOf(false) }
        var clearing by remember { mutableStateOf(false) }

        Column(Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground)) {
            Row(
                Modifier.fillMaxWidth().background(SettingsTheme.TopBar.background).statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { AppNavigator.pop() }, Modifier.size(40.dp)) {
                    Text("←", fontSize = 20.sp, color = SettingsTheme.TopBar.titleText)
                }
                Text(
                    "清空聊天",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // A spacer as wide as the back button keeps the title centered in the bar.
                Spacer(Modifier.width(40.dp))
            }
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text(
                    "将删除本机上所有会话的聊天记录，删除后无法恢复。",
                    color = SettingsTheme.Text.secondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(24.dp))
                // Disabled while clearing, so a second tap cannot start another deletion before
                // the first reports back.
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
                        .clickable(enabled = !clearing) { confirming = true }.padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (clearing) "正在清空…" else "清空全部聊天记录",
                        color = SettingsTheme.Danger.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        // Dismissing the dialog, by tapping outside or pressing Cancel, only resets confirming;
        // nothing is deleted.
        if (confirming) {
            AlertDialog(
                onDismissRequest = { confirming = false },
                title = { Text("清空聊天记录") },
                text = { Text("确定清空本机全部聊天记录吗？") },
                confirmButton = {
                    TextButton(onClick = {
                        confirming = false
                        clearing = true
                        OpenIMMessageManager.deleteAllMsgFromLocal(object : OpenIMLoginCallback {
                            // The data argument is unused. Snapshots are deleted only after the IM
                            // layer's local messages are gone, so an IM failure leaves the
                            // snapshots untouched.
                            override fun onSuccess(data: String?) {
                                // runCatching turns an exception from the snapshot deletion into a
                                // failure toast instead of letting it escape the callback.
                                val result = runCatching { ChatDatabaseManager.getInstance().deleteAllConversationSnapshots() }
                                // Reset before the toast on both outcomes, so the card is usable
                                // again whatever the result.
                                clearing = false
                                result
                                    .onSuccess { AppToast.show("聊天记录已清空") }
                                    .onFailure { AppToast.show("清空失败：${it.message}") }
                            }

                            // The IM error message is shown as is; the error code is not used.
                            override fun onError(code: Int, error: String) {
                                clearing = false
                                AppToast.show("清空失败：$error")
                            }
                        })
                    }) { Text("清空", color = SettingsTheme.Danger.primary) }
                },
                dismissButton = { TextButton(onClick = { confirming = false }) { Text("取消") } },
            )
        }
    }
}
