/*
 * Parts of the tip settings page (TipSettingsScreen): the header with the chosen receiver, the
 * minimum-amount card and the save button.
 */
package com.telravo.app.features.tips

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.LocalNavigator
import coil3.compose.AsyncImage
import com.telravo.app.openim.OpenIMGroupMembersInfo

private val Ink = Color(0xFF1F2937)
private val Muted = Color(0xFF9CA3AF)

/** 顶栏 + 接收人（点击弹出群成员选择）。 */
@Composable
internal fun TipHeader(member: OpenIMGroupMembersInfo?, isLoading: Boolean, onTapMember: () -> Unit) {
    val navigator = LocalNavigator.current
    Box(Modifier.fillMaxWidth().statusBarsPadding().height(48.dp)) {
        Text("‹", fontSize = 26.sp, color = Ink, modifier = Modifier.align(Alignment.CenterStart).clickable { navigator?.pop() }.padding(horizontal = 16.dp))
        Text("打赏设置", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Ink, modifier = Modifier.align(Alignment.Center))
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(14.dp)).background(Color.White)
            .clickable(enabled = !isLoading, onClick = onTapMember).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("打赏接收人", fontSize = 15.sp, color = Ink, modifier = Modifier.weight(1f))
        when {
            isLoading -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = RewardRose)
            member != null -> {
                AsyncImage(member.faceURL, null, contentScale = ContentScale.Crop, modifier = Modifier.size(28.dp).clip(CircleShape))
                Spacer(Modifier.width(8.dp))
                Text(member.nickname, fontSize = 15.sp, color = Ink)
            }
            else -> Text("请选择 ›", fontSize = 15.sp, color = Muted)
        }
    }
}

/** 每笔最低打赏金额（元）。 */
@Composable
internal fun TipFormCard(minAmountText: String, onMinAmountChange: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(16.dp)) {
        Text("每笔最低打赏金额", fontSize = 14.sp, color = Muted)
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 10.dp)) {
            Text("¥", fontSize = 26.sp, fontWeight = FontWeight.SemiBold, color = Ink)
            Spacer(Modifier.width(6.dp))
            BasicTextField(
                value = minAmountText,
                onValueChange = onMinAmountChange,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                textStyle = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, color = Ink),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
internal fun TipSaveButton(enabled: Boolean, saving: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp).clip(RoundedCornerShape(24.dp))
            .background(if (enabled) RewardRose else RewardRose.copy(alpha = 0.4f)).clickable(enabled = enabled && !saving, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (saving) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
        else Text("保存", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color.White)
    }
}
