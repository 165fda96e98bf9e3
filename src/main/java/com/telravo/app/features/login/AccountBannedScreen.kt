/*
 * Shows a blocking screen for a banned account, built only from the locally cached user. The first
 * punishment supplies the reason and term. One button pushes AppealScreen with the user's phone,
 * and the other logs out in a coroutine and then hands LoginScreen to replaceAllSafe. A missing
 * user or an empty punishment list falls back to generic text.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.MineApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import kotlinx.coroutines.launch

/**
 * 账号封禁页：收到 AccountBanned 事件后替换整个导航栈。
 * 显示缓存用户的处罚原因与期限，可去申诉或退出到登录页。
 */
class AccountBannedScreen : Screen {
    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        // The cache is read once; the user cannot change while the account is banned.
        val user = remember { MineApi.getCachedLocalUser() }
        // Only the first punishment is shown; a null user, null list or empty list all give null
        // here.
        val punishment = user?.punishments?.firstOrNull()

        Box(Modifier.fillMaxSize().systemBarsPadding()) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("账号已被封禁", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                // A null or blank reason falls back to the default notice.
                Text(
                    text = punishment?.reason?.takeIf { it.isNotBlank() } ?: "你的账号因违反社区规范已被封禁",
                    color = Color.Gray,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                // Without a punishment the term line is left out; permanent bans show 永久, others
                // show endTime as stored.
                if (punishment != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = if (punishment.permanent) "封禁期限：永久" else "解封时间：${punishment.endTime}",
                        color = Color.Gray,
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.height(28.dp))
                // Without a cached user, the appeal screen gets an empty phone string.
                Button(
                    onClick = { AppNavigator.push(AppealScreen(user?.phone.orEmpty())) },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) { Text("去申诉") }
                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = {
                        scope.launch {
                            AuthService.logout()
                            AppNavigator.replaceAllSafe(LoginScreen())
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("退出登录") }
            }
        }
    }
}
