/*
 * Runs one OpenIMService.login as a suspend call and returns an ImLoginAttempt holding either
 * success or failure plus an error code. The elapsed time is measured from the caller's
 * loginStart, so it covers any time spent before this call.
 */
package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.TimeSource

/** 登录 OpenIM 一次，返回是否成功及失败错误码。 */
private suspend fun openIMLoginAttempt(
    userId: String,
    imToken: String,
    loginStart: TimeSource.Monotonic.ValueTimeMark,
): AuthService.ImLoginAttempt =
    suspendCoroutine { cont ->
        OpenIMService.login(userId, imToken) { ok, msg ->
            val imMs = loginStart.elapsedNow().inWholeMilliseconds
            if (ok) {
                if (AppConfig.App.debug) println("🟢 [AuthService] OpenIM 登录成功 耗时=${imMs}ms")
                cont.resume(AuthService.ImLoginAttempt(true))
            } else {
                // The code is parsed out of the failure message by
                // AuthService.extractOpenIMErrorCode.
                val code = AuthService.extractOpenIMErrorCode(msg)
                if (AppConfig.App.debug) {
                    println("🟡 [AuthService] OpenIM 登录失败 耗时=${imMs}ms code=$code msg=$msg")
                }
                cont.resume(AuthService.ImLoginAttempt(false, code))
            }
        }
    }
