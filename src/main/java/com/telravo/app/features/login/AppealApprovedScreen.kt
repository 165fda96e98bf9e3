/*
 * Shows a fixed notice that the account appeal was approved, with one button that leads to the
 * home screen. It holds no state and reads no data, so every visit looks the same.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.home.HomeScreen

/**
 * 申诉通过页：登录后若申诉已通过且未展示过，展示一次，确认后进入首页。
 */
class AppealApprovedScreen : Screen {
    @Composable
    override fun Content() {
        // systemBarsPadding keeps the centered text and button clear of the status and navigation
        // bars.
        Box(Modifier.fillMaxSize().systemBarsPadding()) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("申诉已通过", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text(
                    "你的账号申诉已审核通过，账号已恢复正常使用。请继续遵守社区规范。",
                    color = Color.Gray,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(28.dp))
                // The button does not push; it passes a new HomeScreen to replaceAllSafe, the same
                // call the banned screen uses to move on to LoginScreen.
                Button(
                    onClick = { AppNavigator.replaceAllSafe(HomeScreen()) },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) { Text("进入首页") }
            }
        }
    }
}
