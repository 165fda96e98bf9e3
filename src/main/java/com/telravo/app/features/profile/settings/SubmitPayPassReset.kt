package com.telravo.app.features.profile.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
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
