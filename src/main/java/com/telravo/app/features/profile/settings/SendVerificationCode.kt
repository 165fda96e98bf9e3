/*
 * Requests a pay-password verification code by email or phone. It then starts a 60-second
 * countdown and fills in any code the server returns. Results go into Compose state holders, and
 * the callback overload wraps its callbacks in CallbackState or CallbackIntState before
 * delegating. The sending flag is cleared on every exit path.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.jsonPrimitive
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun sendVerificationCode(
    sendingChannel: PayPassChannel,
    screen: SetPayPasswordScreen,
    channel: MutableState<PayPassChannel>,
    codeCountdown: MutableIntState,
    code: MutableState<String>,
    errorMessage: MutableState<String>,
    isSendingCode: MutableState<Boolean>,
) {
    try {
        // 按渠道分发：邮箱 → /auth/sendEmailCode + email；手机 → /auth/sendCode + phone；二者 type="setPayPass"。
        // 数据在 resp.json；若带 verifyCode 则写入 code，自动回填。
        val resp = if (sendingChannel == PayPassChannel.EMAIL) {
            ToolsRequest.post(
                "/auth/sendEmailCode",
                mapOf("email" to screen.account.email, "type" to "setPayPass"),
            )
        } else {
            ToolsRequest.post(
                "/auth/sendCode",
                mapOf("phone" to screen.account.phone, "type" to "setPayPass"),
            )
        }
        // If the user switched channel while the request was in flight, the reply is dropped: no
        // countdown and no autofill. The finally block still clears the sending flag.
        if (channel.value != sendingChannel) {
            return
        }
        // The countdown starts even when resp.isSuccess is false, so it runs for 60 seconds
        // whether or not the send succeeded.
        codeCountdown.intValue = 60
        if (resp.isSuccess) {
            // A missing or empty verifyCode leaves code unchanged.
            resp.json["verifyCode"]
                ?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() }
                ?.let { code.value = it }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a send failure.
        throw e
    } catch (e: Exception) {
        errorMessage.value = "验证码发送失败: ${e.message}"
    } finally {
        isSendingCode.value = false
    }
}

/** 设置支付密码页发送验证码：结果经回调写回页面 */
internal suspend fun sendVerificationCode(
    sendingChannel: PayPassChannel,
    screen: SetPayPasswordScreen,
    onChannelChange: (PayPassChannel) -> Unit,
    onCountdown: (Int) -> Unit,
    onCodeChange: (String) -> Unit,
    onError: (String?) -> Unit,
    onSending: (Boolean) -> Unit,
) = sendVerificationCode(
    sendingChannel, screen, CallbackState(sendingChannel, onChannelChange), CallbackIntState(0, onCountdown),
    CallbackState("", onCodeChange), CallbackState("", onError), CallbackState(true, onSending),
)
