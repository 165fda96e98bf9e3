/*
 * Fills the screen with a centered guest prompt: logo, title, message and a login button that
 * pushes LoginScreen through AppNavigator. Each optional callback adds one more button below, with
 * recommend first and back second. GuestPageButton draws each full-width pill button, and every
 * spacer above a button appears only with that button.
 */
package com.telravo.app.core.ui.guest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.login.LoginScreen

/**
 * 游客占位页：品牌 Logo、标题、说明，「登录 / 注册」进入登录页。
 * 传了 [onGoRecommend] 时多一个「先去逛逛」，传了 [onBack] 时多一个「返回」。
 * [subtitle] 与 [message] 同义。
 */
@Composable
fun GuestLoginPage(
    title: String,
    message: String = "",
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    onGoRecommend: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxSize().background(Color.White).padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        GuestBrandLogo(64.dp)
        Spacer(Modifier.height(20.dp))
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF111827))
        Spacer(Modifier.height(8.dp))
        // A non-null subtitle wins even when empty. This Text is always drawn, so the spacing
        // stays fixed.
        Text(
            subtitle ?: message,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            color = Color(0xFF6B7280),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        // This button needs no callback from the caller, because it navigates on its own.
        GuestPageButton("登录 / 注册", Color(0xFF030102), Color.White) { AppNavigator.push(LoginScreen()) }
        onGoRecommend?.let {
            // The spacer sits inside let, so the gap appears only when the button does.
            Spacer(Modifier.height(12.dp))
            GuestPageButton("先去逛逛", Color(0xFFF3F4F6), Color(0xFF111827), it)
        }
        onBack?.let {
            // Back comes after recommend when both are present.
            Spacer(Modifier.height(12.dp))
            GuestPageButton("返回", Color(0xFFF3F4F6), Color(0xFF111827), it)
        }
    }
}

@Composable
private fun GuestPageButton(text: String, background: Color, textColor: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, fontSize = 15.sp, color = textColor)
    }
}
