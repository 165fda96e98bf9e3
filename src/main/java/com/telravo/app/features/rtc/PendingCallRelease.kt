/*
 * Keeps at most one pending call hangup in persistent settings and resends it later. mark writes a
 * record "account|room", and clear removes it when the call ends normally. recoverIfNeeded reads
 * it once per process and retries the hangup in a coroutine, only while the same account is still
 * logged in.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.RtcApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 待补发挂断：把"要挂断的房间"落盘，之后补发 `hangupCall`。
 *
 * 键：`rtc_pending_call_release`，值格式 `"$accountId|$roomId"`——绑定发起人账号，账号已切换时丢弃记录。
 *
 * 生命周期：
 * - [mark] 落盘待挂断的房间。
 * - [clear] 正常收尾后清除记录。
 * - [recoverIfNeeded] 补发挂断，成功后清记录。
 */
object PendingCallRelease {

    private const val KEY = "rtc_pending_call_release"

    /** 落盘"待收尾挂断"的房间（绑定当前账号） */
    fun mark(roomID: String) {
        if (roomID.isEmpty()) return
        val uid = AccountManager.getCurrentServerUserId()
        if (uid.isEmpty()) return
        runCatching { SettingsManager.put(KEY, "$uid|$roomID") }
    }

    /** 清除记录；只有当前记录仍对应本 [roomID] 时才删 */
    fun clear(roomID: String) {
        if (roomID.isEmpty()) return
        runCatching {
            val stored = SettingsManager.get(KEY, "")
            // The suffix match keeps a newer record: a stored "7|r2" survives clear("r1").
            if (stored.endsWith("|$roomID")) SettingsManager.remove(KEY)
        }
    }

    /** 只执行一次：若有待补发挂断则（延迟后，最多 5 次）提交 [RtcApi.hangupCall]，成功后清记录 */
    fun recoverIfNeeded(scope: CoroutineScope) {
        if (recoverStarted) return
        // The flag is set before storage is read, so even an empty or malformed record stops later
        // calls from retrying in this process.
        recoverStarted = true
        val stored = runCatching { SettingsManager.get(KEY, "") }.getOrDefault("")
        if (stored.isEmpty()) return
        val sep = stored.indexOf('|')
        // Drops a record with no separator (sep = -1), an empty account ("|r1", sep = 0) or an
        // empty room ("7|").
        if (sep <= 0 || sep == stored.length - 1) {
            runCatching { SettingsManager.remove(KEY) }
            return
        }
        val accountId = stored.substring(0, sep)
        val roomID = stored.substring(sep + 1)
        scope.launch {
            kotlinx.coroutines.delay(3000)
            for (attempt in 0 until 5) {
                val currentUid = AccountManager.getCurrentServerUserId()
                // Not logged in yet: wait and try again, which still uses one of the five
                // attempts.
                if (currentUid.isEmpty()) {
                    kotlinx.coroutines.delay(3000)
                    continue
                }
                if (currentUid != accountId) {
                    if (AppConfig.App.debug) {
                        println("🟢 [PendingCallRelease] " + "账号已切换，丢弃旧账号的待释放房间 roomID=" + roomID)
                    }
                    runCatching { SettingsManager.remove(KEY) }
                    return@launch
                }
                // A thrown error counts as a failed attempt.
                val ok = runCatching { RtcApi.hangupCall(roomID, accountId) }.getOrDefault(false)
                if (ok) {
                    if (AppConfig.App.debug) {
                        println("🟢 [PendingCallRelease] " + "补发挂断成功 roomID=" + roomID)
                    }
                    // Uses clear rather than remove, so a record marked for another room in the
                    // meantime is kept.
                    clear(roomID)
                    return@launch
                }
                if (AppConfig.App.debug) {
                    println("🟡 [PendingCallRelease] " + "补发挂断失败（第 " + (attempt + 1) + " 次） roomID=" + roomID)
                }
                kotlinx.coroutines.delay(5000)
            }
        }
    }

    private var recoverStarted = false
}
