/*
 * Holds the AI role form as one StateFlow per field and runs loading, AI help, cover handling and
 * submission in screenModelScope coroutines. Typed edits enter through the on…Change methods,
 * which truncate to RoleFieldLimits. AI text results wait in proposal until applyProposal copies
 * them into the fields. isUploadingCover, isGeneratingCover, aiTask and isSubmitting act as shared
 * gates: AI text methods refuse to start while aiTask is non-empty, and submit refuses while any
 * of the four is set. The init block launches the voice load and, in edit mode, the detail load,
 * so fetched values may replace the fields shortly after construction.
 */
package com.telravo.app.features.airole.edit

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleDraft
import com.telravo.app.api.model.AiVoiceOption
import com.telravo.app.api.model.aiRolePublishToast
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Marker value for aiTask during compose; composeFromIdea writes the same literal "compose"
 * directly.
 */
const val AI_TASK_COMPOSE = "compose"

/**
 * AI 角色创建/编辑页 ScreenModel。
 *
 * 创建模式与编辑模式共用同一份 state：
 * - 创建模式：所有字段初始为空，提交时仅调用 create
 * - 编辑模式：构造传入 roleId，初始化时拉一次详情填入 state，提交走 update
 *
 * AI 辅助（润色/AI 代写）返回的结果并不直接写回字段，而是先落到 [proposal]，
 * 由 UI 弹层预览，用户点「采纳」才写入。
 *
 * 提交逻辑：
 * 1. 校验名字非空、无上传/生成/AI 任务在跑
 * 2. 组装 [AiRoleDraft]，按 isEditMode 分别调 API
 * 3. publish=true 时，创建/保存成功后再用最终 roleId 调 setPublish
 * 4. 成功 toast + [AppEventBus.post(AppEvent.AiRoleChanged)] + onSuccess(roleId)
 */
class RoleEditScreenModel(
    private val roleId: String = "",
) : ScreenModel {

    /** 是否编辑模式（roleId 非空 → 编辑；空 → 创建） */
    val isEditMode: Boolean = roleId.isNotBlank()

    /**
     * No editing method here sets this. Only loadExisting fills it, so a create submits an empty
     * avatar URL.
     */
    private val _avatarUrl = MutableStateFlow("")
    /** 头像 URL */
    val avatarUrl: StateFlow<String> = _avatarUrl.asStateFlow()

    private val _coverUrl = MutableStateFlow("")
    /** 封面 URL，可单独上传或 AI 生成 */
    val coverUrl: StateFlow<String> = _coverUrl.asStateFlow()

    private val _name = MutableStateFlow("")
    /** 名字，≤ 50 字 */
    val name: StateFlow<String> = _name.asStateFlow()

    private val _persona = MutableStateFlow("")
    /** 性格人设，≤ 1000 字 */
    val persona: StateFlow<String> = _persona.asStateFlow()

    private val _worldview = MutableStateFlow("")
    /** 世界观，≤ 1000 字 */
    val worldview: StateFlow<String> = _worldview.asStateFlow()

    private val _openingLine = MutableStateFlow("")
    /** 开场白，≤ 255 字 */
    val openingLine: StateFlow<String> = _openingLine.asStateFlow()

    /**
     * Toggled by onVoiceSelected and sent to the API untrimmed.
     */
    private val _voiceType = MutableStateFlow("")
    /** 音色；空串 = 默认音色 */
    val voiceType: StateFlow<String> = _voiceType.asStateFlow()

    private val _voices = MutableStateFlow<List<AiVoiceOption>>(emptyList())
    /** 候选音色列表 */
    val voices: StateFlow<List<AiVoiceOption>> = _voices.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    /** 编辑模式首次拉详情时为 true，UI 用它展示加载占位 */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    /** 提交中：禁用按钮，避免重复提交 */
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    private val _isUploadingCover = MutableStateFlow(false)
    /** 封面上传中：期间不允许提交 */
    val isUploadingCover: StateFlow<Boolean> = _isUploadingCover.asStateFlow()

    private val _isGeneratingCover = MutableStateFlow(false)
    /** AI 生成封面中：期间不允许提交（生成结果自动写回 coverUrl） */
    val isGeneratingCover: StateFlow<Boolean> = _isGeneratingCover.asStateFlow()

    private val _aiTask = MutableStateFlow("")
    /** 当前进行中的 AI 任务标识（润色时为字段名，代写时为 "compose"）；"" = 空闲 */
    val aiTask: StateFlow<String> = _aiTask.asStateFlow()

    private val _proposal = MutableStateFlow<AiProposal?>(null)
    /** AI 给出的待采纳建议，非空时 UI 弹出预览层；采纳后写入字段并清空此处 */
    val proposal: StateFlow<AiProposal?> = _proposal.asStateFlow()

    /**
     * Unlike onUploadedCover, a URL set here is not registered in the asset library.
     */
    fun onCoverPicked(url: String) {
        // 生成/选用的封面直接落地
        _coverUrl.value = url
    }

    /**
     * A blank URL clears the cover and skips registration.
     */
    fun onUploadedCover(url: String) {
        _coverUrl.value = url
        if (url.isBlank()) return
        // 登记进形象库（失败不影响封面本身，仅在调试时打印）
        screenModelScope.launch {
            val r = AiRoleApi.registerAsset(url)
            if (!r.ok && AppConfig.App.debug) {
                println("🟡 [RoleEditSM] 封面登记进形象库失败: code=${r.code} ${r.message}")
            }
        }
    }

    /**
     * uploadRoleCover sets this true before its work and false in its finally; submit checks it.
     */
    fun onUploadingCover(uploading: Boolean) {
        _isUploadingCover.value = uploading
    }

    fun onCoverCleared() {
        _coverUrl.value = ""
    }

    /**
     * AI 润色某字段文本。
     *
     * 结果落入 [proposal]（targetField=该字段），用户预览后「采纳」才写入字段。
     */
    fun polishField(field: String) {
        // Only one AI text task runs at a time; a second polish or compose is rejected with a
        // toast.
        if (_aiTask.value.isNotEmpty()) {
            AppToast.show("AI 还在生成，请稍候"); return
        }
        // An unknown field name reads as "", so the blank check below rejects it.
        val current = fieldValue(field)
        if (current.isBlank()) {
            AppToast.show("先写几句，再让 AI 帮忙润色"); return
        }
        // Set before launching, so a tap during the request is already blocked.
        _aiTask.value = field
        screenModelScope.launch {
            try {
                val r = AiRoleApi.polishField(field, current)
                when {
                    !r.ok -> AppToast.show(r.message)
                    r.text.isBlank() -> AppToast.show("AI 没有给出结果，换个说法再试")
                    else -> _proposal.value = AiProposal(
                        overwrites = true, targetField = field, text = r.text,
                    )
                }
            } finally {
                // Cleared in finally so that an exception or cancellation does not leave the AI
                // gate stuck.
                _aiTask.value = ""
            }
        }
    }

    /**
     * AI 代写：由一句话设定生成完整表单草稿。
     *
     * 结果落入 [proposal]，预览后由用户决定是否采纳。
     */
    fun composeFromIdea(idea: String) {
        if (_aiTask.value.isNotEmpty()) {
            AppToast.show("AI 还在生成，请稍候"); return
        }
        // The trimmed idea is both checked and sent.
        val text = idea.trim()
        if (text.isEmpty()) {
            AppToast.show("先用一句话描述你想要的角色"); return
        }
        _aiTask.value = "compose"
        screenModelScope.launch {
            try {
                val r = AiRoleApi.composeFromIdea(text)
                when {
                    !r.ok -> AppToast.show(r.message)
                    // A result is usable only when name and persona are non-blank; worldview and
                    // opening line may come back blank.
                    r.name.isBlank() || r.persona.isBlank() -> AppToast.show("AI 没有给出结果，换个说法再试")
                    else -> _proposal.value = AiProposal(
                        name = r.name,
                        persona = r.persona,
                        worldview = r.worldview,
                        openingLine = r.openingLine,
                        // 表单是否已填写任意字段
                        overwrites = listOf(_name.value, _persona.value, _worldview.value, _openingLine.value)
                            .any { it.isNotBlank() },
                    )
                }
            } finally {
                _aiTask.value = ""
            }
        }
    }

    /** 采纳当前草案：润色 → 写入目标字段（复用各字段 max 截断）；代写 → 用非空结果覆盖对应字段 */
    fun applyProposal() {
        // Nothing happens when no proposal is open, for example after dismissProposal.
        val p = _proposal.value ?: return
        // In the compose branch, blank parts are skipped. For example, a blank worldview leaves
        // the current worldview untouched.
        if (p.isCompose) {
            if (p.name.isNotBlank()) _name.value = p.name.take(RoleFieldLimits.NAME)
            if (p.persona.isNotBlank()) _persona.value = p.persona.take(RoleFieldLimits.PERSONA)
            if (p.worldview.isNotBlank()) _worldview.value = p.worldview.take(RoleFieldLimits.WORLDVIEW)
            if (p.openingLine.isNotBlank()) _openingLine.value = p.openingLine.take(RoleFieldLimits.OPENING_LINE)
        } else {
            // An unknown targetField matches no branch in setFieldValue and changes nothing.
            setFieldValue(p.targetField, p.text)
        }
        // Cleared only after the fields are written.
        _proposal.value = null
    }

    /** 关闭草案预览，不改动字段 */
    fun dismissProposal() { _proposal.value = null }

    /** AI 生成形象封面：用描述出图，结果直接写 coverUrl */
    fun generateCover(prompt: String) {
        // A repeat request while generation runs is dropped silently, unlike the AI text tasks,
        // which toast.
        if (_isGeneratingCover.value) return
        val text = prompt.trim()
        if (text.isEmpty()) { AppToast.show("描述一下你想要的画面"); return }
        _isGeneratingCover.value = true
        screenModelScope.launch {
            try {
                val r = AiRoleApi.genImage(text)
                // On success, the generated URL replaces any uploaded cover and is not passed to
                // registerAsset.
                if (!r.ok) AppToast.show(r.message) else {
                    _coverUrl.value = r.url
                    AppToast.show("封面已生成")
                }
            } finally {
                _isGeneratingCover.value = false
            }
        }
    }

    /** 目标字段当前值 */
    private fun fieldValue(field: String): String = when (field) {
        "name" -> _name.value
        "persona" -> _persona.value
        "worldview" -> _worldview.value
        "opening_line" -> _openingLine.value
        else -> ""
    }

    /** 按字段名写回（带各字段上限截断） */
    private fun setFieldValue(field: String, value: String) {
        // Keys must match those in fieldValue, including "opening_line" with an underscore.
        when (field) {
            "name" -> _name.value = value.take(RoleFieldLimits.NAME)
            "persona" -> _persona.value = value.take(RoleFieldLimits.PERSONA)
            "worldview" -> _worldview.value = value.take(RoleFieldLimits.WORLDVIEW)
            "opening_line" -> _openingLine.value = value.take(RoleFieldLimits.OPENING_LINE)
        }
    }

    /**
     * Each setter truncates with take. For example, a pasted 60-char name keeps only its first 50
     * chars.
     */
    fun onNameChange(v: String) { _name.value = v.take(RoleFieldLimits.NAME) }
    fun onPersonaChange(v: String) { _persona.value = v.take(RoleFieldLimits.PERSONA) }
    fun onWorldviewChange(v: String) { _worldview.value = v.take(RoleFieldLimits.WORLDVIEW) }
    fun onOpeningLineChange(v: String) { _openingLine.value = v.take(RoleFieldLimits.OPENING_LINE) }

    /** 选音色（点已选中的即取消 → 回到默认音色，传空串） */
    fun onVoiceSelected(v: String) {
        // Choosing "a" and then "a" again gives "", the default voice; choosing "b" after "a"
        // simply switches.
        _voiceType.value = if (_voiceType.value == v) "" else v
    }

    /**
     * Runs at construction. Both loads are launched concurrently, and only edit mode fetches the
     * details.
     */
    init {
        loadVoices()
        if (isEditMode) {
            loadExisting()
        }
    }

    /** 拉音色候选列表 */
    private fun loadVoices() {
        screenModelScope.launch {
            _voices.value = AiRoleApi.getVoices()
        }
    }

    /** 编辑模式：拉详情填入各字段 */
    private fun loadExisting() {
        screenModelScope.launch {
            // Set inside the coroutine, so isLoading stays false until the launch actually starts
            // running.
            _isLoading.value = true
            try {
                val detail = AiRoleApi.getDetail(roleId)
                // A null detail toasts and leaves every field empty, while finally still clears
                // isLoading.
                if (detail == null) {
                    AppToast.show("角色不存在或已被删除")
                    return@launch
                }
                // Fetched values overwrite any edits the user typed before the load completed.
                _avatarUrl.value = detail.avatarUrl
                _coverUrl.value = detail.coverUrl
                _name.value = detail.name
                _persona.value = detail.persona
                _worldview.value = detail.worldview
                _openingLine.value = detail.openingLine
                _voiceType.value = detail.voiceType
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 提交创建/编辑。
     *
     * @param publish true 表示保存后同时调 setPublish(true)；false 仅保存草稿
     * @param onSuccess 成功回调，入参为最终 roleId（创建后由后端返回）
     */
    fun submit(publish: Boolean, onSuccess: (String) -> Unit) {
        // Guard order: a duplicate submit is ignored silently; then name, cover upload, cover
        // generation and AI task are checked, each with its own toast.
        if (_isSubmitting.value) return
        // Only the name is required. After trimming, "  " becomes empty and is rejected.
        val cleanName = _name.value.trim()
        if (cleanName.isEmpty()) {
            AppToast.show("给角色起个名字吧")
            return
        }
        if (_isUploadingCover.value) {
            AppToast.show("封面还在上传，请稍候")
            return
        }
        if (_isGeneratingCover.value) {
            AppToast.show("封面还在生成，请稍候")
            return
        }
        if (_aiTask.value.isNotEmpty()) {
            AppToast.show("AI 还在生成，请稍候")
            return
        }

        _isSubmitting.value = true
        screenModelScope.launch {
            try {
                // Text fields are trimmed only here, while state keeps the untrimmed text. URLs
                // and voiceType are sent unchanged, and roleId is "" for a create.
                val draft = AiRoleDraft(
                    roleId = roleId,
                    name = cleanName,
                    avatarUrl = _avatarUrl.value,
                    coverUrl = _coverUrl.value,
                    persona = _persona.value.trim(),
                    worldview = _worldview.value.trim(),
                    openingLine = _openingLine.value.trim(),
                    voiceType = _voiceType.value,
                )
                // 1. 创建 / 更新成功 → 拿到最终 roleId
                val writeResult = if (isEditMode) AiRoleApi.update(draft) else AiRoleApi.create(draft)
                if (!writeResult.ok) {
                    AppToast.show(writeResult.message)
                    return@launch
                }
                // A create uses the id returned by the backend; an edit keeps the constructor id.
                val finalRoleId = if (isEditMode) roleId else writeResult.roleId

                // 2. publish=true → 设为发布；草稿提交则跳过
                val submitOutcome = if (publish) {
                    // Publishing happens only after the write succeeded, and it uses the final id.
                    AiRoleApi.setPublish(finalRoleId, true)
                } else {
                    null
                }

                // Partial success: the role is saved, so the list is still refreshed and onSuccess
                // still runs, but the toast says the role is now a draft.
                if (submitOutcome != null && !submitOutcome.ok) {
                    // 保存已成功但发布失败
                    if (AppConfig.App.debug) {
                        println("🟡 [RoleEditSM] 保存成功但发布失败: ${submitOutcome.message}")
                    }
                    AppToast.show("已存为草稿，但发布失败：${submitOutcome.message}")
                    AppEventBus.post(AppEvent.AiRoleChanged) // 列表要反映新增的草稿
                    onSuccess(finalRoleId)
                    return@launch
                }

                // For a draft submit, edit mode shows "已保存" and create mode shows "已存为草稿". A
                // successful publish uses aiRolePublishToast's text, prefixed with "已保存。" in edit
                // mode.
                val toastText = when {
                    submitOutcome == null ->
                        if (isEditMode) "已保存" else "已存为草稿"
                    else -> {
                        val base = aiRolePublishToast(true, submitOutcome.publishStatus, submitOutcome.auditStatus)
                        if (isEditMode) "已保存。$base" else base
                    }
                }
                AppToast.show(toastText)
                AppEventBus.post(AppEvent.AiRoleChanged)
                onSuccess(finalRoleId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.e(TAG, "提交失败: ${e.message}", e)
                AppToast.show("操作失败，请重试")
            } finally {
                // Reset on every path, including the early returns, so submit can be called again.
                _isSubmitting.value = false
            }
        }
    }

    companion object {
        /**
         * Log tag for AppLogger errors; the debug println lines use their own prefix.
         */
        private const val TAG = "RoleEditSM"
    }
}
