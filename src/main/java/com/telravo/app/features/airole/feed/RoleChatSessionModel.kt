/*
 * Holds the chat state for one AI role as StateFlows and runs each send round. A send checks the
 * draft and blocks sensitive words locally. It then puts an empty AI bubble and the user bubble,
 * both with PENDING_ID, at the front of the list, and streams server events into them. Those
 * events replace the pending user bubble, grow the AI text, feed audio to the voice pipeline, and
 * finally swap in the server messages. reset raises an epoch counter, so callbacks from an earlier
 * round are ignored. open must set a role before send will do anything.
 */
package com.telravo.app.features.airole.feed

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.AiRoleChatMessage
import com.telravo.app.api.model.AiRoleChatStreamEvent
import com.telravo.app.api.model.aiRoleChatErrorText
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.sensitive.SensitiveWordFilter
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 角色聊天 session。
 *
 * 持：
 *   - [messages]：消息列表，新消息在前。
 *   - [draft]：输入框草稿。
 *   - [isSending]：发送中标记。
 *   - [error]：错误提示文本，空串表示无错误。
 *   - [roleId]：当前绑定的角色 ID。
 */
class RoleChatSessionModel : ScreenModel {

    /**
     * Every filter below treats entries with PENDING_ID as local placeholders that have not yet
     * been replaced by server messages; TEXT_MAX limits draft length in characters.
     */
    companion object {
        private const val TAG = "RoleChat"
        const val TEXT_MAX = 500
        const val PENDING_ID = 0L
    }

    /**
     * An empty value means no role is open, and send refuses to run while it is blank.
     */
    private val _roleId = MutableStateFlow("")
    val roleId: StateFlow<String> = _roleId.asStateFlow()

    /**
     * Index 0 is the newest message; new entries are always prepended.
     */
    private val _messages = MutableStateFlow<List<AiRoleChatMessage>>(emptyList())
    val messages: StateFlow<List<AiRoleChatMessage>> = _messages.asStateFlow()

    private val _draft = MutableStateFlow("")
    val draft: StateFlow<String> = _draft.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /** AI 回复语音播放管线（懒加载）。 */
    private val voice: ReplyVoicePipeline by lazy { ReplyVoicePipeline(screenModelScope) }

    /** AI 回复语音是否正在播放。 */
    val speaking: StateFlow<Boolean> get() = voice.speaking

    /** 中断当前语音播放。 */
    fun stopSpeaking() {
        voice.interrupt()
    }

    /** 页面销毁时释放语音播放资源；释放失败忽略。 */
    override fun onDispose() {
        runCatching { voice.release() }
    }

    /** 最近一次 [open] 完成加载的角色 ID。 */
    private var loadedRoleId: String? = null

    /**
     * Opening the role that is already loaded returns early and keeps the conversation. A
     * different id calls reset, which raises epoch and so drops any stream still running for the
     * previous role.
     */
    fun open(roleId: String) {
        if (roleId.isBlank()) return
        // 同 id 重入：跳过重置
        if (_roleId.value == roleId && loadedRoleId == roleId) return
        _roleId.value = roleId
        reset()
        loadedRoleId = roleId
    }

    /**
     * For example, pasting 520 characters keeps only the first 500; unlike sendText, the text is
     * not trimmed.
     */
    fun onDraftChange(text: String) {
        // 超出 TEXT_MAX 截断
        _draft.value = if (text.length > TEXT_MAX) text.take(TEXT_MAX) else text
    }

    /**
     * 直接以指定文本发送：trim 并截断后写入草稿，再调 [send]。
     */
    fun sendText(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        // The text goes into the draft before send because send reads only from _draft; if send
        // then rejects it, the text stays in the input box.
        _draft.value = if (trimmed.length > TEXT_MAX) trimmed.take(TEXT_MAX) else trimmed
        send()
    }

    fun send() {
        val text = _draft.value.trim()
        val targetRoleId = _roleId.value
        // The _isSending check allows one round at a time.
        if (text.isBlank() || targetRoleId.isBlank() || _isSending.value) return

        // 本地敏感词拦截：命中则不发送并提示错误
        val settings = AppConfigApi.getCachedSystemSettings()
        val hit = SensitiveWordFilter.findHit(text, settings)
        // On a hit the draft is left as it is, so the user can edit the message.
        if (hit != null) {
            if (AppConfig.App.debug) {
                println("🟡 [RoleChat] [send] 本地敏感词拦截 hit=$hit role=$targetRoleId")
            }
            _error.value = "消息包含违规内容，无法发送"
            return
        }

        // The epoch is captured here so that stream callbacks can tell whether a reset happened
        // after this round started.
        val sessionEpoch = epoch
        _error.value = ""
        _draft.value = ""
        _isSending.value = true

        // 发送时停掉上一条 AI 回复的语音
        voice.interrupt()

        // 乐观上屏：用户气泡 + 空内容的流式 AI 气泡（id 均为 PENDING_ID）
        val now = currentTimeMillis()
        val optimisticUser = AiRoleChatMessage(
            id = PENDING_ID,
            sender = 1,
            content = text,
            createTime = now,
        )
        val optimisticAi = AiRoleChatMessage(
            id = PENDING_ID,
            sender = 2,
            content = "",
            createTime = now,
        )
        // The AI placeholder goes before the user bubble, so in newest-first order the reply shows
        // above the question.
        _messages.value = listOf(optimisticAi, optimisticUser) + _messages.value

        screenModelScope.launch {
            try {
                AiRoleApi.sendChatStream(targetRoleId, text) { ev: AiRoleChatStreamEvent ->
                    // 新一轮 send / 清空 已换代 → 丢弃本轮迟到事件
                    if (sessionEpoch != epoch) return@sendChatStream
                    when (ev.type) {
                        "start" -> {
                            // The "start" event swaps the optimistic user bubble for the server
                            // copy, while the AI bubble keeps streaming.
                            ev.userMsg?.let { replacePendingUser(it) }
                            if (AppConfig.App.debug) {
                                println("🔵 [RoleChat] 流式开始 speak=${ev.speak}")
                            }
                        }
                        "delta" -> if (ev.text.isNotEmpty()) appendToStreamingAi(ev.text)
                        "audio" -> voice.submit(ev.audio, ev.speakText)
                        "done" -> {
                            // applyStreamDone does nothing when the event carries no AI message.
                            applyStreamDone(ev)
                            // 仅当前发起轮才复位 isSending
                            if (sessionEpoch == epoch) _isSending.value = false
                        }
                        "error" -> failDuringStream(
                            aiRoleChatErrorText(ev.code, ev.message)
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not treated as a send
                // failure and does not restore the draft.
                throw e
            } catch (e: Exception) {
                // 请求失败：移除乐观气泡、退还草稿并提示错误
                if (sessionEpoch == epoch) {
                    // This runs only when no reset happened in between, because otherwise the list
                    // belongs to a new session.
                    failBeforeStream(AiRoleApi.streamErrorText(e), text)
                }
            } finally {
                // The flag is also cleared here when the stream ends without a "done" event.
                if (sessionEpoch == epoch) _isSending.value = false
            }
        }
    }

    /**
     * 发送失败 → 移除乐观气泡 + 退还草稿 + 错误提示。
     * 草稿已被新输入占用则丢弃旧文本（不覆盖用户新打的字）。
     */
    private fun failBeforeStream(message: String, draftText: String) {
        removePendingBubbles()
        // The old text comes back only into an empty input box.
        if (_draft.value.isBlank()) _draft.value = draftText
        _error.value = message
    }

    /**
     * 流式中途出错：移除流式占位 AI 气泡（id=0 isFromAi）+ 错误提示。
     * 用户气泡与草稿保持不变。
     */
    private fun failDuringStream(message: String) {
        // The user bubble stays, whether it is still pending or already replaced by the server
        // copy.
        _messages.value = _messages.value.filterNot { it.id == PENDING_ID && it.isFromAi }
        _error.value = message
    }

    /** 用服务端用户消息替换乐观（id=0 !isFromAi）条目。 */
    private fun replacePendingUser(serverMsg: AiRoleChatMessage) {
        val current = _messages.value.toMutableList()
        val idx = current.indexOfFirst { it.id == PENDING_ID && !it.isFromAi }
        if (idx < 0) return
        current[idx] = serverMsg
        _messages.value = current
    }

    /** 把流式增量文本追加到流式 AI 气泡（id=0 isFromAi）的 content 后。 */
    private fun appendToStreamingAi(delta: String) {
        val current = _messages.value.toMutableList()
        val idx = current.indexOfFirst { it.id == PENDING_ID && it.isFromAi }
        if (idx < 0) return
        current[idx] = current[idx].copy(content = current[idx].content + delta)
        _messages.value = current
    }

    /** 流式 done → 用服务端 user+ai 消息替换乐观气泡并按 id 去重，再通知会话管理器。 */
    private fun applyStreamDone(ev: AiRoleChatStreamEvent) {
        // Every pending bubble is dropped, along with any existing entry whose id matches a server
        // id, so duplicates collapse. For example, user 41 and AI 42 turn [pending AI, pending
        // user, 40] into [42, 41, 40]. Ids of 0 or below never count as real.
        val aiMsg = ev.aiMsg ?: return
        val userMsg = ev.userMsg
        val realIds = setOfNotNull(userMsg?.id, aiMsg.id).filter { it > 0L }.toSet()
        val serverMsgs = listOfNotNull(aiMsg, userMsg)
        val remaining = _messages.value
            .filter { it.id != PENDING_ID && it.id !in realIds }
        _messages.value = serverMsgs + remaining
        AiRoleConversationManager.onAiReply(_roleId.value, aiMsg.content)
    }

    /** 移除所有 [PENDING_ID] 乐观气泡。 */
    private fun removePendingBubbles() {
        _messages.value = _messages.value.filter { it.id != PENDING_ID }
    }

    /**
     * 会话代数：每次 [reset] 递增，用于丢弃旧一轮发送的迟到回调。
     */
    private var epoch = 0

    private fun reset() {
        // Raising the epoch first makes every callback still in flight from the old round fail its
        // epoch check.
        epoch++
        // 停掉仍在播放或排队的旧语音
        voice.interrupt()
        _messages.value = emptyList()
        _draft.value = ""
        _error.value = ""
        // Clearing this lets a new send start at once; the old round's finally block leaves it
        // alone because its epoch no longer matches.
        _isSending.value = false
    }

    /** UI 展示完错误提示后调用以清掉。 */
    fun dismissError() {
        // 仅在非空时清空，避免同值重写
        if (_error.value.isNotEmpty()) _error.value = ""
    }

    /**
     * 聊天记录被清空 → 重置本地 session。
     */
    fun onHistoryCleared() {
        reset()
    }
}
