/*
 * Punishment gate for account actions. It checks the cached user's active punishments
 * synchronously; a blocked action, or a server 466 reply, sets the message that AccessGateHost
 * shows in a dialog.
 */
package com.telravo.app.core.ui.restriction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.activePunishment
import com.telravo.app.core.ui.IosConfirmDialog
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 处罚拦截：社交、发帖等动作前检查当前账号是否处于对应处罚期，被拦截时由 [AccessGateHost] 弹窗提示。
 */
object AccessGate {

    /** 社交类处罚（私聊、分享、送礼等） */
    const val TYPE_SOCIAL = "social"

    /** 发帖类处罚 */
    const val TYPE_POST = "post"

    /** 待展示的拦截提示；null 表示无弹窗 */
    internal val message = MutableStateFlow<String?>(null)

    /** @return true 可继续；false 已被拦截并弹出提示 */
    fun checkSocial(): Boolean = check(TYPE_SOCIAL, "社交功能")

    /** 未被发帖处罚时执行 [onAllowed] */
    fun checkPostPublish(onAllowed: () -> Unit) {
        if (check(TYPE_POST, "发布动态")) onAllowed()
    }

    /** 服务端 466 处罚拦截：直接展示服务端文案 */
    fun showServerRestricted(msg: String) {
        message.value = msg.ifBlank { "你的账号当前受限，暂时无法进行该操作" }
    }

    private fun check(type: String, feature: String): Boolean {
        val punishment = MineApi.getCachedLocalUser()?.activePunishment(type) ?: return true
        val until = if (punishment.permanent || punishment.endTime.isBlank()) "永久" else "至 ${punishment.endTime}"
        val reason = punishment.reason.ifBlank { "违反社区规范" }
        message.value = "因$reason，你的账号${feature}已被限制（$until）"
        return false
    }
}

/** 展示 [AccessGate] 的拦截提示，放在根布局中。 */
@Composable
fun AccessGateHost() {
    val tip by AccessGate.message.collectAsState()
    tip?.let {
        IosConfirmDialog(
            title = "操作受限",
            message = it,
            confirmText = "我知道了",
            cancelText = null,
            onConfirm = { AccessGate.message.value = null },
            onDismiss = { AccessGate.message.value = null },
        )
    }
}
