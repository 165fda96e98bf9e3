/*
 * Loads one AI role's detail by id into observable state and lets the screen publish or unpublish
 * it. Construction starts the first load right away. setPublish blocks overlapping submissions
 * through isSubmitting. On success it shows a toast, posts AiRoleChanged on the app event bus and
 * reloads the detail, all in screenModelScope.
 */
package com.telravo.app.features.airole.detail

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleDetail
import com.telravo.app.api.model.aiRolePublishToast
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 角色详情页 ScreenModel：加载详情、发布 ⇄ 取消发布。
 */
class RoleDetailScreenModel(
    private val roleId: String,
) : ScreenModel {

    /**
     * Stays null until the first successful load; a failed load keeps whatever value was there
     * before.
     */
    private val _detail = MutableStateFlow<AiRoleDetail?>(null)
    val detail: StateFlow<AiRoleDetail?> = _detail.asStateFlow()

    /**
     * Starts as true because init calls load, so the UI shows loading before that coroutine runs.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** 发布 / 取消发布 提交中。 */
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    init { load() }

    fun load() {
        screenModelScope.launch {
            _isLoading.value = true
            try {
                _detail.value = AiRoleApi.getDetail(roleId)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [$TAG] 加载详情失败: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** 在详情页直接切换发布 / 取消发布，成功后重新加载详情。 */
    fun setPublish(publish: Boolean) {
        // The check and the set run on the caller before the launch, so a second tap before the
        // coroutine starts is still rejected.
        if (_isSubmitting.value) return    // 防重复点击
        _isSubmitting.value = true
        screenModelScope.launch {
            try {
                val r = AiRoleApi.setPublish(roleId, publish)
                if (r.ok) {
                    AppToast.show(aiRolePublishToast(publish, r.publishStatus, r.auditStatus))
                    AppEventBus.post(AppEvent.AiRoleChanged)
                    // load launches its own coroutine, so isSubmitting turns false before the
                    // reload finishes.
                    load()
                } else {
                    // A server refusal shows the server's message, while exceptions fall through
                    // to the generic retry toast.
                    AppToast.show(r.message)
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [$TAG] 发布状态切换失败: ${e.message}")
                }
                AppToast.show("操作失败，请重试")
            } finally {
                _isSubmitting.value = false
            }
        }
    }

    companion object {
        private const val TAG = "RoleDetailSM"
    }
}
