/*
 * Reacts to network-availability values. lastAvailable is a reference shared with whoever creates
 * this collector, and it keeps the previous value across emissions, so a true that follows a false
 * counts as a recovery. On true, the collector re-derives online status. It then subscribes to
 * self status if OpenIM is connected, or otherwise asks NetworkRecoveryManager for recovery and
 * starts the resolve timeout only on a recovery. False marks the user offline, and null is only
 * stored.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.NetworkRecoveryManager
import com.telravo.app.core.service.OpenIMService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** 网络可用性变更：重判在线状态并请求 IM 恢复 */
internal class OnlineStatusCollector(
    private val lastAvailable: Ref.ObjectRef<Boolean?>,
    private val model: ConversationListScreenModel,
) : FlowCollector<Boolean?> {

    override suspend fun emit(value: Boolean?) {
        // 上一次为 false 时视为"网络恢复"
        val wasOffline = lastAvailable.element == false
        // Stored before branching, so a null overwrites an earlier false. With the sequence false,
        // null, true, the final true is not treated as a recovery.
        lastAvailable.element = value
        when (value) {
            true -> {
                if (AppConfig.App.debug) println("🟢 [ConvScreenModel] ${if (wasOffline) "网络恢复，自动重判在线状态并请求 IM 重连" else "网络可用，重判在线状态"}")
                model.applyImStateToOnlineStatus(if (wasOffline) "网络恢复" else "网络可用")
                // OpenIM 已连接时直接订阅自身在线状态，否则请求 IM 恢复；
                // 从断网恢复时额外开启在线解析超时兜底
                if (OpenIMService.state == OpenIMService.State.CONNECTED) {
                    model.subscribeSelfOnlineStatus()
                } else {
                    if (wasOffline) model.beginOnlineResolveTimeout()
                    NetworkRecoveryManager.requestRecovery(
                        "会话列表：" + (if (wasOffline) "网络恢复" else "网络可用"),
                        wasOffline,
                    )
                }
            }
            false -> {
                if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 网络不可用，直接展示离线（结束转圈）")
                model.setOnlineStatus(OnlineStatus.Offline)
                // Cleared so that a later subscribeSelfOnlineStatus call starts from an
                // unsubscribed flag.
                model.selfStatusSubscribed = false
            }
            null -> {}
        }
    }
}
