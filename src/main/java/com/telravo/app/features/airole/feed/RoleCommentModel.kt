/*
 * Holds the comment-panel state for one role at a time and exposes it to the UI as read-only
 * StateFlows. open resets every flow and bumps an epoch counter before fetching page one. Every
 * later coroutine captures the epoch when it launches and drops its result once the counter has
 * moved, so responses for a previous role never write into the new session. Top-level comments sit
 * in a flat list, and reply threads sit in a map keyed by root id that holds only expanded
 * threads. Sending, liking and deleting update these flows locally, with in-place edits routed
 * through patchComment.
 */
package com.telravo.app.features.airole.feed

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleComment
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 单个动态的评论 + 回复状态控制器，按 roleId 隔离。
 *
 * 列表形态（本类只产扁平数据）：
 *  - [comments] 一级评论；
 *  - [threads] 子楼：root_id（= parent_id）→ [ReplyThread]（仅打开过的线程）。
 *
 * 会话隔离：[open] 切换 roleId 时清空并 epoch++，被新会话作废的回包整段丢弃。
 */
class RoleCommentModel : ScreenModel {

    // ───── 一级评论列表 ─────
    private val _comments = MutableStateFlow<List<AiRoleComment>>(emptyList())
    /**
     * The list is always replaced by a new list rather than edited, so collectors see each change
     * as a new value.
     */
    val comments: StateFlow<List<AiRoleComment>> = _comments.asStateFlow()

    /**
     * Set only for the first-page request; loadMore refuses to start while it is true.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * Starts false and only a server page can set it true, so loadMore is a no-op until page one
     * has arrived.
     */
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 动态总评，由接口回写。 */
    private val _total = MutableStateFlow(0L)
    /**
     * Overwritten by every page response, and otherwise moved by one on a local send or delete,
     * with delete clamped at zero.
     */
    val total: StateFlow<Long> = _total.asStateFlow()

    // ───── 子楼数据 ─────
    private val _threads = MutableStateFlow<Map<Long, ReplyThread>>(emptyMap())
    /**
     * An entry appears as soon as a thread is expanded, with isLoading true until its page
     * returns. It is removed on collapse or when its root comment is deleted.
     */
    val threads: StateFlow<Map<Long, ReplyThread>> = _threads.asStateFlow()

    // ───── 发表交互态 ─────
    /** 当前回复目标；null = 写一级评论。 */
    private val _replyTo = MutableStateFlow<AiRoleComment?>(null)
    val replyTo: StateFlow<AiRoleComment?> = _replyTo.asStateFlow()

    /**
     * Capped at MAX_LENGTH by onDraftChange, and cleared only by open and by a successful send.
     */
    private val _draft = MutableStateFlow("")
    val draft: StateFlow<String> = _draft.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    /**
     * An empty string means no error to show.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    // ───── 内部 ─────
    private var roleId: String = ""

    /** 自增会话令牌：每次 [open] 自增，回包比对不相等即作废（不回写、不更新闭口态）。 */
    private var epoch = 0

    /** 点赞飞行中的任务，key = 评论 id；在飞时忽略同条的重复点击。 */
    private val likeJobs = mutableMapOf<Long, Job>()

    /**
     * 打开/切换到某条动态的评论面板：清空旧会话（列表/子楼/发表态）并自增 [epoch]，拉评论首页。
     */
    fun open(id: String) {
        // A blank id leaves the current session, its flows and its epoch untouched.
        if (id.isBlank()) return
        roleId = id
        // Bumped before anything is reset, so every coroutine still running for the previous role
        // sees a mismatch and discards its result.
        epoch++
        likeJobs.values.forEach { it.cancel() }
        // Clearing the map as well means a stale entry cannot block a like on a comment with the
        // same id in the new session.
        likeJobs.clear()
        _comments.value = emptyList()
        _threads.value = emptyMap()
        _hasMore.value = false
        _isLoadingMore.value = false
        _isSending.value = false
        _total.value = 0
        _replyTo.value = null
        _draft.value = ""
        _error.value = ""
        // isLoading is not reset here because load sets it again as soon as its coroutine starts.
        load(epochAtRequest = epoch)
    }

    private fun load(epochAtRequest: Int) {
        // Captured before launch so the request targets the role that was current when load was
        // called.
        val id = roleId
        screenModelScope.launch {
            _isLoading.value = true
            try {
                val data = AiRoleApi.getComments(id, 1)
                if (epoch != epochAtRequest) return@launch  // 已切换，回包作废
                _comments.value = data.list
                _total.value = data.total
                _hasMore.value = data.hasMore
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] 评论首页 role=$id: ${data.list.size} 条 / 共 ${data.total}")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 拉评论失败 role=$id: ${e.message}")
                // A failure that arrives after a switch must not wipe the newer session's list.
                if (epoch != epochAtRequest) return@launch
                _comments.value = emptyList()
                _hasMore.value = false
            } finally {
                // A stale request leaves isLoading alone because the flag now belongs to the newer
                // session's load.
                if (epoch == epochAtRequest) _isLoading.value = false
            }
        }
    }

    /** 加载更多（一级）。分页依据 = 当前已加载的“根评论”数（按页大小 15 换页）。 */
    fun loadMore() {
        if (_isLoadingMore.value || _isLoading.value || !_hasMore.value) return
        val id = roleId
        // The page is derived from the list length. For example, 30 loaded comments gives 30 / 15
        // + 1 = 3. Comments added locally by send shift this count, and the id filter below drops
        // any overlap this causes.
        val nextPage = (_comments.value.size / PAGE_SIZE) + 1
        val epochAtRequest = epoch
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val data = AiRoleApi.getComments(id, nextPage)
                if (epoch != epochAtRequest) return@launch
                // 按 id 去重追加，过滤已加载项
                val seen = _comments.value.mapTo(HashSet()) { it.id }
                // New items go to the tail in server order, and ids already present are skipped.
                _comments.value = _comments.value + data.list.filterNot { it.id in seen }
                _total.value = data.total
                _hasMore.value = data.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure keeps the list and hasMore as they were, so the next call asks for the
                // same page again.
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载更多评论失败 role=$id page=$nextPage: ${e.message}")
            } finally {
                if (epoch == epochAtRequest) _isLoadingMore.value = false
            }
        }
    }

    // ═══════════════════════ 子楼 ═══════════════════════

    /**
     * 展开/收起某条一级评论的回复。首次展开懒拉第 1 页；再点收起（含分页产物）。
     * 需见真 id（rootId > 0）。
     */
    fun toggleThread(rootId: Long) {
        // Ids of zero or below are placeholders and never get a thread.
        if (rootId <= 0) return
        val existing = _threads.value[rootId]
        // An entry that is not loading counts as open. Removing it discards its replies, so
        // reopening it fetches page one again.
        if (existing != null && !existing.isLoading) {
            // 已展开 → 收起（丢弃数据，再展开重新懒拉第 1 页）
            _threads.value = _threads.value - rootId
            return
        }
        // An in-flight fetch keeps its entry; tapping again during it is ignored instead of
        // collapsing.
        if (existing?.isLoading == true) return  // 飞行中防连拍
        // 首次展开 → 标记 loading + 拉第 1 页
        _threads.value = _threads.value + (rootId to ReplyThread(isLoading = true))
        fetchReplies(rootId = rootId, page = 1, epochAtRequest = epoch)
    }

    /**
     * 子楼重试：仅 loading=false 才重拉，飞行中防连拍；置 loading 后重拉第 1 页——与 [toggleThread] 首次展开同路径。
     */
    fun retryThread(rootId: Long) {
        if (rootId <= 0) return
        val existing = _threads.value[rootId] ?: return
        if (existing.isLoading) return
        // Existing replies stay visible while page one is fetched again, and fetchReplies replaces
        // them when it succeeds.
        _threads.value = _threads.value + (rootId to existing.copy(isLoading = true))
        fetchReplies(rootId = rootId, page = 1, epochAtRequest = epoch)
    }

    /**
     * 子楼「共 N 条回复」加载更多。分页依据 = 子楼已加载回复数（按页大小 15 换页）。
     */
    fun loadMoreReplies(rootId: Long) {
        val t = _threads.value[rootId] ?: return
        // hasMore comes only from a previous response, so a thread that is loading for the first
        // time cannot page.
        if (t.isLoading || !t.hasMore) return
        // For example, 15 loaded replies requests page 15 / 15 + 1 = 2.
        val nextPage = (t.replies.size / PAGE_SIZE) + 1
        _threads.value = _threads.value + (rootId to t.copy(isLoading = true))
        fetchReplies(rootId = rootId, page = nextPage, epochAtRequest = epoch)
    }

    private fun fetchReplies(rootId: Long, page: Int, epochAtRequest: Int) {
        screenModelScope.launch {
            try {
                val data = AiRoleApi.getCommentReplies(rootId.toString(), page)
                if (epoch != epochAtRequest) return@launch
                // If the thread was collapsed while the request was in flight, its entry is gone,
                // so the late result is dropped instead of reopening it.
                val thread = _threads.value[rootId] ?: return@launch
                // 用 set 去重：避免分页边界导致的重复条目
                val seen = thread.replies.mapTo(HashSet()) { it.id }
                // Page one replaces the thread outright, which is what both first expansion and
                // retry rely on.
                val merged = if (page == 1) data.list
                else thread.replies + data.list.filter { it.id !in seen }
                _threads.value = _threads.value + (rootId to ReplyThread(
                    replies = merged,
                    isLoading = false,
                    hasMore = data.hasMore,
                    total = data.total
                ))
                // 同步一级评论的 replyCount（展开拉到的最新口径覆盖旧值）
                patchComment(rootId) { it.copy(replyCount = data.total.toInt()) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 拉回复失败 root=$rootId page=$page: ${e.message}")
                // 失败：退出 loading（保留已有回复等下次重试）
                val thread = _threads.value[rootId] ?: return@launch
                _threads.value = _threads.value + (rootId to thread.copy(isLoading = false))
            }
        }
    }

    // ═══════════════════════ 发表 ═══════════════════════

    /** 设回复目标（一级/二级通吃，reply_to 填被回复评论 id）。 */
    fun startReply(comment: AiRoleComment) {
        // The guard is on the string id, so "0" and blank ids are rejected.
        if (comment.id.isBlank() || comment.id == "0") return  // 占位评论不能回复（无真 id）
        _replyTo.value = comment
        _error.value = ""
    }

    /** 取消回复 → 写回一级评论。 */
    fun cancelReply() {
        _replyTo.value = null
    }

    fun onDraftChange(text: String) {
        // A 520-character paste is cut to its first 500 characters, while shorter text passes
        // unchanged.
        _draft.value = if (text.length > MAX_LENGTH) text.take(MAX_LENGTH) else text
    }

    fun dismissError() {
        _error.value = ""
    }

    /**
     * 发布评论（依据 [replyTo]：null=一级 / 有=回复它；reply_to 传它的 id）。
     * 成功：清空草稿、清错、清 replyTo（已发完），把新评论本地插入，并通过
     * [onCountChanged] 回写接口回传的最新 commentCount。
     * 失败：写错误文案，草稿/回复目标保留（用户可改后重发）。
     */
    fun send(onCountChanged: (Int) -> Unit) {
        // This is checked synchronously before the coroutine sets the flag, so a rapid second tap
        // can still pass until the first coroutine runs.
        if (_isSending.value) return  // 发送中防连拍
        // Only the trimmed copy is sent; the draft itself keeps its spaces until success clears
        // it.
        val text = _draft.value.trim()
        if (text.isEmpty()) {
            _error.value = "说点什么再发吧"
            return
        }
        val id = roleId
        if (id.isBlank()) return
        // The target is snapshotted now, so a later startReply during the request does not change
        // where this reply goes.
        val target = _replyTo.value
        val epochAtRequest = epoch
        screenModelScope.launch {
            _isSending.value = true
            try {
                val result = AiRoleApi.createComment(id, text, target?.id)
                if (epoch != epochAtRequest) return@launch  // 发送中已切角色，丢弃
                if (!result.ok) {
                    _error.value = result.message.ifBlank { "评论失败，请稍后重试" }
                    return@launch
                }
                _draft.value = ""
                _error.value = ""
                // 发送中用户若已点别条 startReply，会话级 _replyTo 已变；
                // 仅当仍是发送前那条时才清（回复已发完），新目标留给下次发表
                if (_replyTo.value?.id == target?.id) _replyTo.value = null
                // If the server returns no comment object, only the draft, error and count
                // callback are updated.
                result.comment?.let { added ->
                    if (target == null) {
                        // 一级：插入列表头部 + 总评 +1
                        _comments.value = listOf(added) + _comments.value
                        _total.value = _total.value + 1
                    } else {
                        // 回复：合并进目标所属线程（经 root_id）
                        insertReply(added, target)
                    }
                }
                // Reached only for the current epoch with an ok result; the count comes from the
                // server, not from local arithmetic.
                onCountChanged(result.commentCount)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.e(TAG, "发评论异常 role=$id: ${e.message}", e)
                if (epoch == epochAtRequest) _error.value = "网络异常，请稍后重试"
            } finally {
                if (epoch == epochAtRequest) _isSending.value = false
            }
        }
    }

    /**
     * 把刚发出的回复合并进目标所属线程（append 尾部 + total+1）+ 所属一级评论 replyCount+1。
     * 线程未展开时只改 replyCount。
     */
    private fun insertReply(created: AiRoleComment, target: AiRoleComment) {
        // For example, a reply to top-level comment 42 with parentIdValue 0 goes to root 42, and a
        // reply to a reply whose parentIdValue is 42 also goes to root 42.
        val rootId = if (target.parentIdValue > 0L) target.parentIdValue
        else target.id.toLongOrNull() ?: 0L
        if (rootId <= 0L) return
        // The replyCount is bumped before the thread lookup, so it changes even when the thread is
        // collapsed.
        patchComment(rootId) { it.copy(replyCount = it.replyCount + 1) }
        val thread = _threads.value[rootId] ?: return
        if (thread.replies.any { it.id == created.id }) return  // 已有（防重复插入）
        _threads.value = _threads.value + (rootId to thread.copy(
            replies = thread.replies + created,
            total = thread.total + 1
        ))
    }

    // ═══════════════════════ 点赞 / 删除 ═══════════════════════

    /**
     * 评论点赞 toggle（一/二级通吃，靠 id）。同条在飞行中则忽略重复点击，不开新 job。
     * 回包经 epoch 令牌校验；成功后用后端回传值校正 isLiked + likeCount。
     */
    fun toggleCommentLike(comment: AiRoleComment) {
        val id = comment.id.toLongOrNull() ?: return
        if (id <= 0L) return  // 占位评论无真 id，不可赞
        // The guard goes by the stored job, so a finished job no longer blocks a new toggle.
        if (likeJobs[id]?.isActive == true) {
            if (AppConfig.App.debug) println("🟢 [$TAG] 评论点赞在飞，忽略重复点击 comment=$id")
            return
        }
        // The desired state is the inverse of the comment object passed in, not of the current
        // list entry.
        val targetLiked = !comment.isLiked
        val role = roleId
        val epochAtRequest = epoch
        likeJobs[id] = screenModelScope.launch {
            val result = AiRoleApi.setCommentLike(comment.id, targetLiked)
            if (epoch != epochAtRequest) return@launch  // 动态已切换，不回写
            if (!result.ok) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 评论点赞失败 role=$role comment=$id: ${result.message}")
                }
                return@launch  // 不回写（防 UI 与后端真值分叉）
            }
            // 用后端回传真值校正点赞数/状态
            patchComment(id) { it.copy(likeCount = result.likeCount, isLiked = result.isLiked) }
        }
    }

    /**
     * 删除一/二级评论。一级删 → 移出列表 + 丢其线程快照 + total-1；
     * 二级删 → 从其线程移除 + 父评论 replyCount-1。成功后由 [onCountChanged] 回写评论数。
     */
    fun delete(comment: AiRoleComment, onCountChanged: (Int) -> Unit) {
        // 占位评论无真 id（"0"）不能删
        if (comment.id.isBlank() || comment.id == "0") return
        val epochAtRequest = epoch
        screenModelScope.launch {
            val result = AiRoleApi.deleteComment(comment.id)
            if (epoch != epochAtRequest) return@launch
            if (!result.ok) {
                _error.value = result.message.ifBlank { "删除失败，请稍后重试" }
                return@launch
            }
            // A non-numeric id becomes 0, which removes no thread and makes patchComment return
            // immediately.
            val id = comment.id.toLongOrNull() ?: 0L
            if (comment.isRoot) {
                // 一级：移出列表 + 丢弃其线程 + 总评 -1
                _comments.value = _comments.value.filter { it.id != comment.id }
                // The root's cached thread is dropped along with it.
                _threads.value = _threads.value - id
                _total.value = (_total.value - 1).coerceAtLeast(0)
            } else {
                // 二级：从其线程移除 + 父评论 replyCount-1
                val rootId = comment.parentIdValue
                // Only an expanded thread is edited, but the parent's replyCount below is
                // decremented either way.
                _threads.value[rootId]?.let { t ->
                    _threads.value = _threads.value + (rootId to t.copy(
                        replies = t.replies.filter { it.id != comment.id },
                        total = (t.total - 1).coerceAtLeast(0)
                    ))
                }
                patchComment(rootId) { it.copy(replyCount = (it.replyCount - 1).coerceAtLeast(0)) }
            }
            // Runs only when the epoch still matches and the delete succeeded.
            onCountChanged(result.commentCount)
        }
    }

    // ═══════════════════════ 工具 ═══════════════════════

    /**
     * 把指定 id 的评论改写为 [transform] 结果，按 toLongOrNull 匹配（非字符串相等）。
     * 一级列表 [comments] 有改动即写回并返回；否则再在 [threads] 各子楼快照里查找，
     * 有改动才构造新 Map 覆写。
     */
    internal fun patchComment(commentId: Long, transform: (AiRoleComment) -> AiRoleComment) {
        // Placeholder and non-positive ids never match anything.
        if (commentId <= 0L) return  // 无真 id 不可匹配
        val patched = _comments.value.map {
            val cid = it.id.toLongOrNull()
            if (cid != null && cid == commentId) transform(it) else it
        }
        // List equality detects whether any element changed. If nothing matched, or transform
        // returned an equal value, the search moves on to the threads.
        if (patched != _comments.value) {
            _comments.value = patched
            return
        }
        val current = _threads.value
        if (current.isEmpty()) return  // 无子楼，跳过重建 Map
        var changed = false
        // Threads that do not contain the id are returned as the same instance, and the map is
        // rewritten only when at least one thread held a match.
        val updated = current.mapValues { (_, t) ->
            if (t.replies.none {
                    val cid = it.id.toLongOrNull()
                    cid != null && cid == commentId
                }) return@mapValues t
            changed = true
            t.copy(replies = t.replies.map {
                val cid = it.id.toLongOrNull()
                if (cid != null && cid == commentId) transform(it) else it
            })
        }
        if (changed) _threads.value = updated
    }

    companion object {
        private const val TAG = "RoleComment"
        /** 评论草稿字数上限。 */
        const val MAX_LENGTH = 500
        /** 评论与子楼回复的分页大小。 */
        private const val PAGE_SIZE = 15
    }
}
