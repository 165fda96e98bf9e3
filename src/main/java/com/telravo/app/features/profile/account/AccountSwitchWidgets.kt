/*
 * Provides the building blocks of the account switch screen: a centered-title top bar, a row that
 * slides left to reveal a delete action, an account row and an add-account button. The account row
 * and the add button take an enabled flag so the caller can block taps, and the current account's
 * row is never clickable. The swipe row keeps its offset in an Animatable. It hands drag, release
 * and reset to offset helpers through a composition-scoped coroutine scope.
 */
package com.telravo.app.features.profile.account

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.SettingsTheme
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// 切换账号页的组件。

private val DELETE_BUTTON_WIDTH = 72.dp

/** 账号的展示名：昵称，其次手机号，最后账号 ID */
internal fun AccountManager.AccountInfo.displayLabel(): String =
    displayName.ifBlank { phone.ifBlank { accountId } }

@Composable
internal fun AccountSwitchTopBar() {
    // The background is drawn before the status bar padding, so it fills the status bar area while
    // the title row sits below the system icons.
    Row(
        Modifier.fillMaxWidth().background(SettingsTheme.TopBar.background).statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
            `ComposableSingletons_AccountSwitchScreenKt`.backIcon()
        }
        Text(
            "切换账号",
            modifier = Modifier.weight(1f),
            color = SettingsTheme.TopBar.titleText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // This 40 dp spacer mirrors the 40 dp back button, so the weighted title is centered on
        // the whole bar rather than on the space after the button.
        Spacer(Modifier.width(40.dp))
    }
}

/**
 * 左滑露出「删除」按钮；松手时滑过一半则停在打开位置，否则回弹。
 */
@Composable
internal fun SwipeToDeleteRow(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // The same width sets both the delete button and the farthest the content can slide, so a
    // fully opened row exactly uncovers the button.
    val deleteButtonPx = with(LocalDensity.current) { DELETE_BUTTON_WIDTH.toPx() }
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The delete button is drawn first and the content Box on top of it, so the button stays
    // hidden until the content slides left. Clipping keeps both inside the rounded outline.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))) {
        Box(
            Modifier.align(Alignment.CenterEnd).width(DELETE_BUTTON_WIDTH).fillMaxHeight().background(Color(0xFFEF4444))
                .clickable {
                    // The reset is only launched; onDelete runs at once without waiting for the
                    // row to close.
                    scope.launch { resetSwipeOffset(offsetX) }
                    onDelete()
                },
            contentAlignment = Alignment.Center,
        ) {
            Text("删除", color = Color.White, fontSize = 14.sp)
        }
        Box(
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        scope.launch { snapSwipeOffset(offsetX, (offsetX.value + delta).coerceIn(-deleteButtonPx, 0f)) }
                    },
                    onDragStopped = { animateSwipeOffset(offsetX, offsetX.value < -deleteButtonPx / 2, deleteButtonPx) },
                )
        ) {
            content()
        }
    }
}

@Composable
internal fun AccountRow(info: AccountManager.AccountInfo, isCurrent: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val name = info.displayLabel()
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
            .clickable(enabled = enabled && !isCurrent, onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(Color(0xFFE5E7EB)), contentAlignment = Alignment.Center) {
            // The avatar placeholder shows the first character of the label; an empty label leaves
            // the circle blank.
            Text(name.take(1), color = Color(0xFF6B7280), fontSize = 16.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(name, color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // The phone line is hidden when there is no phone, or when the label has already
            // fallen back to the phone number.
            if (info.phone.isNotBlank() && info.phone != name) {
                Text(info.phone, color = SettingsTheme.Text.tertiary, fontSize = 12.sp)
            }
        }
        if (isCurrent) Text("当前", color = Color(0xFF4169E1), fontSize = 13.sp)
    }
}

@Composable
internal fun AddAccountButton(enabled: Boolean, onClick: () -> Unit) {
    // Taps are ignored whenever enabled is false, though the button looks the same either way.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
            .clickable(enabled = enabled, onClick = onClick).padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("+ 添加账号", color = Color(0xFF4169E1), fontSize = 15.sp)
    }
}
