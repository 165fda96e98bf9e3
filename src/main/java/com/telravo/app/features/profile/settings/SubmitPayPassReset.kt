/*
 * Resets the payment password using a verification code, and reports the result through state
 * holders built from the page callbacks. The new password is MD5-hashed before it is sent to the
 * API along with the code and the channel's wire value. On success it shows a message, fires
 * haptic feedback, waits 800 ms and then pops the screen. On any exception it logs the error,
 * shakes the form and shows the error message.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.telravo.app.api.MineApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.network.ApiSigning
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.delay

private suspend fun submitPayPassReset(
    haptic: () -> Unit,
    shakeOffset: Animatable<Float, AnimationVector1D>,
    password: MutableState<String>,
    code: MutableState<String>,
    channel: MutableState<PayPassChannel>,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
) {
    try {
        // The inner catch handles failures, and the outer finally clears the submitting flag in
        // every outcome, including a cancelled coroutine.
        try {
            val pwdMd5 = ApiSigning.md5(password.value)
            MineApi.resetPayPass(code.value, pwdMd5, channel.value.wireValue)
            successMessage.value = "支付密码重置成功"
            haptic()
            delay(800)
            AppNavigator.pop()
        } catch (e: Exception) {
            AppLogger.e("ResetPayPass", "重置支付密码异常: ${e.message}")
            triggerShake(shakeOffset)
            errorMessage.value = "重置失败: ${e.message}"
        }
    } finally { isSubmitting.value = false }
}

/** 重置支付密码页提交：结果经回调写回页面 */
internal suspend fun submit(
    triggerHaptic: () -> Unit,
    shakeOffset: Animatable<Float, AnimationVector1D>,
    newPassword: String,
    code: String,
    channel: PayPassChannel,
    setSuccess: (String?) -> Unit,
    setError: (String?) -> Unit,
    setSubmitting: (Boolean) -> Unit,
) = submitPayPassReset(
    triggerHaptic, shakeOffset, mutableStateOf(newPassword), mutableStateOf(code), mutableStateOf(channel),
    CallbackState(null, setSuccess), CallbackState(null, setError), CallbackState(true, setSubmitting),
)
