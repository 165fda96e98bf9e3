/*
 * Renders a private Compose card that lets the user enter an open_id and access_token and submit
 * them for binding. The caller owns all persistent state: it supplies the account snapshot `me`,
 * the `refreshing` flag, an optional error message and a countdown flow, and it receives user
 * input through `onBind` and `onRefresh`. Only the two text fields hold local state. Bound-only
 * details, namely the expiry line, the manual refresh button and the polling note, appear only
 * when `me.isAppBound` is true.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telravo.app.api.model.GroupBuyProviderMe
import kotlinx.coroutines.flow.StateFlow

// Card for binding the APP account: edits open_id and access_token and hands them to the callbacks.
@Composable
private fun BindAppCard(
    me: GroupBuyProviderMe,
    refreshing: Boolean,
    countdownFlow: StateFlow<Int>,
    errorMsg: String?,
    onRefresh: (openId: String) -> Unit,
    onBind: (openId: String, accessToken: String) -> Unit,
) {
    // `remember` has no keys, so both fields are seeded from `me` on first composition only. A
    // later `me` with different values does not overwrite what is shown or typed.
    var openId by remember { mutableStateOf(me.app_open_id ?: "") }
    var accessToken by remember { mutableStateOf(me.app_access_token ?: "") }
    // Each emission recomposes the card. The value is read as seconds further down.
    val countdown by countdownFlow.collectAsState()

    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White), elevation = CardDefaults.cardElevation(1.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("绑定 APP 美团账号", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text("APP 登录使用 open_id + access_token（2 小时有效）。未绑定前无法上报 APP 订单；绑定或刷新成功后自动拉取即将返佣订单。", style = MaterialTheme.typography.bodySmall, color = LyuvC.Gray500)

            // A null, empty or whitespace-only message hides the error line entirely.
            if (!errorMsg.isNullOrBlank()) {
                Text("绑定未成功：$errorMsg", style = MaterialTheme.typography.bodySmall, color = LyuvC.Red)
            }

            // The empty `onClick` makes this chip a status badge only. Its label, text colour and
            // background all switch on `isAppBound`.
            AssistChip(
                onClick = {},
                label = { Text(if (me.isAppBound) "● APP 已绑定" else "○ APP 未绑定", style = MaterialTheme.typography.labelSmall.copy(color = if (me.isAppBound) LyuvC.Red else LyuvC.Amber) ) },
                colors = AssistChipDefaults.assistChipColors(containerColor = if (me.isAppBound) LyuvC.RedBg else LyuvC.AmberBg),
            )

            OutlinedTextField(value = openId, onValueChange = { openId = it }, label = { Text("open_id") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = accessToken, onValueChange = { accessToken = it }, label = { Text("access_token") }, singleLine = true, modifier = Modifier.fillMaxWidth())

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The button stays disabled while `refreshing` or when either field is blank.
                // Whitespace-only input counts as blank, but non-blank values are passed exactly
                // as typed, without trimming.
                Button(
                    onClick = { onBind(openId, accessToken) },
                    enabled = !refreshing && openId.isNotBlank() && accessToken.isNotBlank(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = LyuvC.Red),
                ) {
                    // The spinner label replaces the normal label for as long as the caller
                    // reports `refreshing`.
                    if (refreshing) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text("绑定中")
                    } else {
                        Text("绑定 / 刷新 Token")
                    }
                }
            }

            // The id line is shown only when the id is non-null and non-blank. It shows at most
            // the first 16 characters and always appends an ellipsis, even when the id is shorter.
            me.app_account_id?.takeIf { it.isNotBlank() }?.let {
                Text("account_id：${it.take(16)}…", style = MaterialTheme.typography.labelSmall, color = LyuvC.Gray400, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }

            if (me.isAppBound) {
                // Formats the countdown as minutes:seconds. For example, 125 gives 125 / 60 = 2
                // and 125 % 60 = 5, padded to "2:05". Zero or negative values switch to the
                // expired label.
                val expiredLabel = if (countdown <= 0) "已过期（服务端兜底续 token）" else "距刷新 ${countdown / 60}:${(countdown % 60).toString().padStart(2, '0')}"
                // A null expiry time prints a dash. Red versus green follows the same `countdown
                // <= 0` test as the label.
                Text("access_token 到期：${me.app_access_token_expires_at ?: "—"}（$expiredLabel）", style = MaterialTheme.typography.labelSmall, color = if (countdown <= 0) LyuvC.Red else LyuvC.Green)
                if (countdown <= 0) {
                    // The refresh passes the current field value, which may be edited and unsaved,
                    // rather than `me.app_open_id`.
                    OutlinedButton(onClick = { onRefresh(openId) }, enabled = !refreshing, shape = RoundedCornerShape(10.dp)) { Text(if (refreshing) "刷新中…" else "手动刷新 access_token") }
                }
                // Static text that is not derived from any parameter.
                Text("自动上报 60s，返佣确认 3600s，即将返佣拉取 30 分钟", style = MaterialTheme.typography.labelSmall, color = LyuvC.Gray400)
            }
        }
    }
}
