package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FeedbackApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

/** 反馈类型选项：key 为提交给后端的 type */
internal data class FeedbackTypeOption(val key: String, val label: String)

internal val feedbackTypeOptions = listOf(
    FeedbackTypeOption("bug", "问题反馈"),
    FeedbackTypeOption("suggestion", "功能建议"),
    FeedbackTypeOption("other", "其他"),
)

/**
 * 建议反馈：提交成功后提示并返回上一页；提交中不可重复提交。
 */
class FeedbackScreenModel : ScreenModel {

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    fun submit(content: String, contact: String, type: String) {
        if (_submitting.value) return
        _submitting.value = true
        screenModelScope.launch {
            try {
                val resp = FeedbackApi.submit(content = content, contact = contact, type = type)
                if (resp != null) {
                    AppToast.show("感谢你的反馈")
                    AppNavigator.pop()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                AppToast.show("提交失败，请重试")
            } finally {
                _submitting.value = false
            }
        }
    }
}
