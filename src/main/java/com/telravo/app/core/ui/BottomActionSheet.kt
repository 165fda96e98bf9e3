/*
 * Lets non-Compose code show an action list. It adds a full-size ComposeView to the current
 * activity's content and renders AppBottomSheet there with a 取消 button. Dismissing by an action,
 * the button, a swipe or a scrim tap removes the view from its parent. With no current activity,
 * nothing is shown.
 */
package com.telravo.app.core.ui

import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.features.group.members.BottomActionEntry

/**
 * 从非组合代码（如长按回调）弹出操作列表底部弹层：在当前 Activity 上临时挂一个 ComposeView，
 * 点某一项先关闭弹层再执行该项的 onClick。
 */
fun showBottomActionSheet(title: String, entries: List<BottomActionEntry>) {
    val activity = PermissionManager.currentActivity() ?: return
    val view = ComposeView(activity)
    // The cast yields null once the view is detached, so a repeated call does nothing. The
    // trailing Unit gives the lambda the () -> Unit type onDismiss expects.
    val remove = { (view.parent as? ViewGroup)?.removeView(view); Unit }
    view.setContent {
        AppBottomSheet(title = title, onDismiss = remove, cancelText = "取消") { close ->
            entries.forEach { entry ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // close only launches the hide, so the action runs right away, while
                            // the sheet is still animating out.
                            close()
                            entry.onClick()
                        }
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Icon and label share the entry's color.
                    Icon(entry.icon, contentDescription = null, tint = entry.color, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(entry.label, color = entry.color, fontSize = 15.sp)
                }
            }
        }
    }
    // The view covers the whole content area while attached and is removed only through the
    // sheet's dismiss.
    activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}
