/*
 * Submits a new pay password with its verification code and channel, hashing the password with MD5
 * first. On success it shows a message, fires haptic feedback, waits 800 ms and pops the screen.
 * On an exception it logs, shakes and shows the error. The callback overload builds state holders
 * from plain values and delegates.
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

internal suspend fun submitPayPassword(
    haptic: () -> Unit,
    shakeOffset: Animatable<Float, AnimationVector1D>,
    password: MutableState<String>,
    code: MutableState<String>,
    channel: MutableState<PayPassChannel>,
    successMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
) {
    try {
        // 密码字段 md5 后传服务端
        val hashedPassword = ApiSigning.md5(password.value)
        // Failure is signalled only by an exception, so a normal return counts as success.
        MineApi.setPayPass(code.value, hashedPassword, channel.value.wireValue)
        successMessage.value = "支付密码设置成功"
        haptic()
        // Keeps the success message visible for 0.8 s before navigating back.
        delay(800)
        AppNavigator.pop()
    } catch (e: Exception) {
        AppLogger.e("SetPayPass", "设置支付密码异常: ${e.message}")
        triggerShake(shakeOffset)
        errorMessage.value = "设置失败: ${e.message}"
    } finally {
        // Runs after both success and failure, so the submit control is re-enabled either way.
        isSubmitting.value = false
    }
}

/** 设置支付密码页提交：结果经回调写回页面 */
internal suspend fun submitPayPassword(
    haptic: () -> Unit,
    shakeOffset: Animatable<Float, AnimationVector1D>,
    channel: PayPassChannel,
    code: String,
    password: String,
    setPassword: (String) -> Unit,
    setCode: (String) -> Unit,
    setSuccess: (String?) -> Unit,
    setError: (String?) -> Unit,
    setSubmitting: (Boolean) -> Unit,
) = submitPayPassword(
    haptic, shakeOffset, CallbackState(password, setPassword), CallbackState(code, setCode), mutableStateOf(channel),
    CallbackState("", setSuccess), CallbackState("", setError), CallbackState(true, setSubmitting),
)
