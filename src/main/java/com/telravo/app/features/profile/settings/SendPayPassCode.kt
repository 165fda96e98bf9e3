/*
 * Requests a reset-payment-password verification code by email or by SMS, then records the outcome
 * in state holders. The public wrapper builds those holders from the page's callbacks, so the
 * private worker only writes their values. A response is applied only if the selected channel
 * still equals the one the request went out on. Any exception becomes an error message, and the
 * sending flag is cleared in every outcome.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.jsonPrimitive

private suspend fun ResetPayPasswordScreen.sendPayPassCode(
    sendingChannel: PayPassChannel,
    channel: MutableState<PayPassChannel>,
    codeCountdown: MutableIntState,
    code: MutableState<String>,
    errorMessage: MutableState<String?>,
    isSendingCode: MutableState<Boolean>,
) {
    try {
        val json = if (sendingChannel == PayPassChannel.EMAIL) {
            ToolsRequest.post("/auth/sendEmailCode", mapOf("email" to account.email, "type" to "resetPayPass"))
        } else {
            ToolsRequest.post("/auth/sendCode", mapOf("phone" to account.phone, "type" to "resetPayPass"))
        }
        // Ignore the result if the user switched channel while the request was running
        if (channel.value == sendingChannel) {
            // The 60-second cooldown starts even when the server reports failure, as long as the
            // channel still matches.
            codeCountdown.intValue = 60
            if (json.isSuccess) {
                // A non-empty verifyCode in the response prefills the code field; a missing or
                // empty one leaves it unchanged.
                val verifyCode = json.json["verifyCode"]?.jsonPrimitive?.content
                if (!verifyCode.isNullOrEmpty()) code.value = verifyCode
            }
        }
    } catch (e: Exception) { errorMessage.value = "验证码发送失败: ${e.message}" } finally { isSendingCode.value = false }
}

/** 重置支付密码页发送验证码：结果经回调写回页面 */
internal suspend fun ResetPayPasswordScreen.sendCode(
    channel: PayPassChannel,
    account: PayPassAccount,
    registerCooldown: (Int) -> Unit,
    setError: (String?) -> Unit,
    setSending: (Boolean) -> Unit,
) = sendPayPassCode(
    channel, mutableStateOf(channel), CallbackIntState(0, registerCooldown), mutableStateOf(""),
    CallbackState(null, setError), CallbackState(true, setSending),
)
