package com.telravo.app.core.push.vendor

import android.content.Context
import android.content.Intent
import android.util.Log
import com.telravo.app.core.push.PushMessage
import com.telravo.app.core.push.PushPlatform

/**
 * 荣耀推送。
 *
 * 本工程未集成荣耀 Push SDK，[init] 始终返回 false，由 PushManager 依次 fallback 到华为 / OPPO。
 * 其余入口保持与其它厂商一致的形状：未初始化时 register / unregister 不做任何事，token 为 null。
 */
object HonorPushService {

    private const val TAG = "HonorPush"

    val token: String? get() = null

    /** @return 是否初始化了 SDK；未集成 SDK，恒为 false */
    fun init(context: Context): Boolean {
        Log.w(TAG, "未集成荣耀 Push SDK，交由上层 fallback")
        return false
    }

    fun register(callback: (String, PushPlatform) -> Unit) {
        Log.w(TAG, "SDK 未初始化，跳过 register")
    }

    fun unregister() = Unit

    /** 点击通知拉起的 Intent 中的透传字段，与其它厂商同一套 key。 */
    fun parsePushIntent(intent: Intent): PushMessage? {
        val bundle = intent.extras ?: return null
        val title = bundle.getString("title")
        val content = bundle.getString("content")
        val target = bundle.getString("target")
        if (target == null && title == null && content == null) return null
        return PushMessage(target = target, conversationId = bundle.getString("conversation_id"), url = bundle.getString("url"), title = title, body = content)
    }
}
