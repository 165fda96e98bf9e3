/*
 * Validates both ID photos, waits for face meta info, then submits it with the trimmed name and ID
 * number to FaceVerificationService. A Ready outcome opens FaceVerifyScreen, and the other
 * outcomes show a toast. submitRealNameAuth works on page MutableState and gets meta info through
 * awaitFaceMetaInfo, which parks its continuation in shared state for a dialog to resume.
 * submitRealName does the same with plain values and a caller-supplied lambda. Both raise the
 * submitting flag first and lower it in finally.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.faceverify.FaceSubmitOutcome
import com.telravo.app.core.faceverify.FaceVerificationService
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.faceverify.FaceVerifyScreen

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 提交实名认证：两张证件照 + 姓名 + 证件号 + metainfo。
 *
 * 经 [FaceVerificationService.submitAndGetCertifyUrl] 提交并获取核身地址后跳 [FaceVerifyScreen]。
 */
internal suspend fun submitRealNameAuth(
    isSubmitting: MutableState<Boolean>,
    frontBytes: MutableState<ByteArray?>,
    backBytes: MutableState<ByteArray?>,
    realName: MutableState<String>,
    idCardNo: MutableState<String>,
    metaInfoContinuation: MutableState<CancellableContinuation<String>?>,
    collectingMeta: MutableState<Boolean>,
) {
    // Raised before try, so the finally below lowers it on every exit, including the early return
    // and swallowed exceptions.
    isSubmitting.value = true
    try {
        val front = frontBytes.value
        val back = backBytes.value
        // Front is checked first, so with both photos missing only the front-photo toast shows and
        // nothing is submitted.
        when {
            front == null -> AppToast.show("请先选择身份证正面照片")
            back == null -> AppToast.show("请先选择身份证反面照片")
            else -> {
                // Values are only trimmed, so empty strings are not rejected here and go to the
                // service as they are.
                val name = realName.value.trim()
                val cardNo = idCardNo.value.trim()
                // 取采集到的 metainfo；为 null 时中断提交。
                val metaInfo = awaitFaceMetaInfo(
                    metaInfoContinuation = metaInfoContinuation,
                    collectingMeta = collectingMeta,
                ) ?: return
                when (val outcome = FaceVerificationService.submitAndGetCertifyUrl(name, cardNo, front, back, metaInfo)) {
                    is FaceSubmitOutcome.Ready -> {
                        // Bytes are dropped only on Ready, so after Unavailable or Failed the
                        // photos stay selected for a retry.
                        frontBytes.value = null
                        backBytes.value = null
                        AppNavigator.push(FaceVerifyScreen(url = outcome.certifyUrl, certifyId = outcome.certifyId))
                    }
                    FaceSubmitOutcome.Unavailable -> {
                        if (AppConfig.App.debug) { println("🟡 [RealNameAuthScreen] 服务端未接入人脸核身，且无降级通道") }
                        AppToast.show("实名认证服务暂时不可用，请稍后重试；若持续失败请联系客服")
                    }
                    is FaceSubmitOutcome.Failed -> AppToast.show(outcome.message)
                }
            }
        }
    } catch (e: Exception) {
        // 提交异常仅在 debug 下打印。
        if (AppConfig.App.debug) { println("🟡 [RealNameAuthScreen] " + "提交认证异常: ${e.message}") }
    } finally {
        isSubmitting.value = false
    }
}

/**
 * 实名页的提交：校验两面照片 → 等待人脸元信息 → 提交并打开刷脸页。
 * 照片字节由页面持有，成功后页面在刷脸结果事件里刷新状态。
 */
internal suspend fun submitRealName(
    name: String,
    cardNo: String,
    frontBytes: ByteArray?,
    backBytes: ByteArray?,
    awaitMetaInfo: suspend () -> String?,
    setSubmitting: (Boolean) -> Unit,
) {
    // Paired with setSubmitting(false) in finally, so the caller's flag is reset on every exit.
    setSubmitting(true)
    try {
        when {
            frontBytes == null -> AppToast.show("请先选择身份证正面照片")
            backBytes == null -> AppToast.show("请先选择身份证反面照片")
            else -> {
                // A null from the lambda ends the submit without a toast, and finally still clears
                // the flag.
                val metaInfo = awaitMetaInfo() ?: return
                when (val outcome = FaceVerificationService.submitAndGetCertifyUrl(name.trim(), cardNo.trim(), frontBytes, backBytes, metaInfo)) {
                    is FaceSubmitOutcome.Ready -> AppNavigator.push(FaceVerifyScreen(url = outcome.certifyUrl, certifyId = outcome.certifyId))
                    FaceSubmitOutcome.Unavailable -> AppToast.show("实名认证服务暂时不可用，请稍后重试；若持续失败请联系客服")
                    is FaceSubmitOutcome.Failed -> AppToast.show(outcome.message)
                }
            }
        }
    } catch (e: Exception) {
        // The user gets no toast for an exception; it is only printed in debug builds.
        if (AppConfig.App.debug) { println("🟡 [RealNameAuthScreen] " + "提交认证异常: ${e.message}") }
    } finally {
        setSubmitting(false)
    }
}

// 弹出面部元信息收集对话框，等待其结果；取消时收起对话框并丢掉续体
internal suspend fun awaitFaceMetaInfo(
    metaInfoContinuation: MutableState<CancellableContinuation<String>?>,
    collectingMeta: MutableState<Boolean>,
): String = suspendCancellableCoroutine { cont ->
    metaInfoContinuation.value = cont
    // The continuation is stored before the flag is raised, so the dialog shown through
    // collectingMeta can find it and resume it with the meta string. The call stays suspended
    // until then.
    collectingMeta.value = true
    // On cancellation both states are cleared, which hides the dialog and leaves no stale
    // continuation to resume.
    cont.invokeOnCancellation {
        collectingMeta.value = false
        metaInfoContinuation.value = null
    }
}
