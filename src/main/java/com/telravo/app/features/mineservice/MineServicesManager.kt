/*
 * Reads remote on/off switches for a services page from the "/mine_services" endpoint and
 * publishes them as state flows that screens can observe. load starts refresh in the background,
 * refresh makes up to two fetchOnce attempts, and fetchOnce decodes the response and writes only
 * the values that changed. Until a fetch succeeds, each flag stays enabled and no cells are
 * disabled.
 */
package com.telravo.app.features.mineservice

import com.telravo.app.api.model.MineServiceResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 更多服务远程控制中枢
 * 从 /mine_services 拉取控制字段，暴露响应式状态供页面订阅
 */
object MineServicesManager {

    private const val TAG = "MineServices"

    private val _walletEnabled = MutableStateFlow(true)
    val walletEnabled: StateFlow<Boolean> = _walletEnabled.asStateFlow()

    private val _aiRolesEnabled = MutableStateFlow(true)
    val aiRolesEnabled: StateFlow<Boolean> = _aiRolesEnabled.asStateFlow()

    private val _shopOrdersEnabled = MutableStateFlow(true)
    val shopOrdersEnabled: StateFlow<Boolean> = _shopOrdersEnabled.asStateFlow()

    private val _disabledCells = MutableStateFlow<Set<String>>(emptySet())
    val disabledCells: StateFlow<Set<String>> = _disabledCells.asStateFlow()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later load calls can
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 后台拉取：失败自动重试一次（1秒后），仍失败则保持当前值 */
    fun load() {
        scope.launch { refresh() }
    }

    /** 最多拉取两次，首次失败后等待1秒再试 */
    suspend fun refresh() {
        // Example: attempt 0 fails, so it waits 1000 ms and tries attempt 1; if that also fails,
        // the loop ends and every flow keeps its current value.
        repeat(2) { attempt ->
            if (fetchOnce()) return
            if (attempt == 0) delay(1000)
        }
    }

    private suspend fun fetchOnce(): Boolean {
        return try {
            val res = ToolsRequest.get("/mine_services")
            val element = res.dataElement()
            // A JSON null payload, or a null from decoding, returns false, so the call counts as a
            // failed attempt and can be retried.
            val data = (if (element is JsonNull) null
                else res.jsonParser.decodeFromJsonElement<MineServiceResponse>(element))
                ?: return false
            // Each flow is written only when its value differs, so a log line appears only for a
            // real change.
            if (data.walletEnabled != _walletEnabled.value) {
                _walletEnabled.value = data.walletEnabled
                AppLogger.d(TAG) { "更多服务钱包开关变更: ${data.walletEnabled}" }
            }
            if (data.aiRolesEnabled != _aiRolesEnabled.value) {
                _aiRolesEnabled.value = data.aiRolesEnabled
                AppLogger.d(TAG) { "更多服务AI作品开关变更: ${data.aiRolesEnabled}" }
            }
            if (data.shopOrdersEnabled != _shopOrdersEnabled.value) {
                _shopOrdersEnabled.value = data.shopOrdersEnabled
                AppLogger.d(TAG) { "更多服务我的订单开关变更: ${data.shopOrdersEnabled}" }
            }
            // Converting to a set removes duplicates and order, so a reordered list with the same
            // names does not emit a new value.
            val newCells = data.disabledCells.toSet()
            if (newCells != _disabledCells.value) {
                _disabledCells.value = newCells
                AppLogger.d(TAG) { "更多服务停用格变更: $newCells" }
            }
            true
        } catch (e: Exception) {
            AppLogger.w(TAG) { "更多服务拉取失败: ${e.message}" }
            false
        }
    }
}
