/*
 * Turns an ID card's name, number and two photo byte arrays into a face-scan link through three
 * network steps run in order. submitAndGetCertifyUrl uploads both photos at once and passes the
 * returned URLs, the name, the number and the optional metaInfo to FaceVerificationApi.initialize.
 * It then hands the resulting certifyId to getCertifyUrl, which calls FaceVerificationApi.verify.
 * Any step can end the flow early, and each exit is mapped to one of the three FaceSubmitOutcome
 * cases; no state is kept between calls.
 */
package com.telravo.app.core.faceverify

import com.telravo.app.api.FaceInitOutcome
import com.telravo.app.api.FaceVerificationApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 人脸核身业务服务。
 *
 * 业务编排入口：
 *
 * 1. 身份证正/反面上传 OSS
 * 2. [FaceVerificationApi.initialize] 提交三要素 + 两张 OSS 图片 URL，返回 certify_id
 * 3. [FaceVerificationApi.verify] 换取 certify_url（`CertifyId` 原样透传）
 * 4. 调用方用 certify_url 拉起 H5 扫脸页
 */
object FaceVerificationService {

    /**
     * 上传身份证照片、提交认证并获取扫脸链接。
     *
     * @param certName 身份证姓名
     * @param certNo 身份证号
     * @param frontBytes 身份证人像面图片字节
     * @param backBytes 身份证国徽面图片字节
     * @param metaInfo 可选的 metaInfo，原样提交给 initialize
     *
     * @return 认证链接就绪（[FaceSubmitOutcome.Ready]）/ 服务端未接入（[FaceSubmitOutcome.Unavailable]）/
     *         失败（[FaceSubmitOutcome.Failed]），调用方只处理这三态。
     */
    suspend fun submitAndGetCertifyUrl(
        certName: String,
        certNo: String,
        frontBytes: ByteArray,
        backBytes: ByteArray,
        metaInfo: String? = null
    ): FaceSubmitOutcome {
        if (AppConfig.App.debug) println("🟢 [FaceVerification] 提交认证并获取扫脸链接…")

        // ── Step 1：并行上传身份证正/反面图片到 OSS，必须先于 init 完成 ──────────
        val (resultFront, resultBack) = try {
            // coroutineScope returns only after both child uploads finish; if either throws, the
            // other is cancelled and the exception is rethrown into the catch below.
            coroutineScope {
                val d1 = async { OssUploader.uploadWithToken(frontBytes, "front.jpg", "realname") }
                val d2 = async { OssUploader.uploadWithToken(backBytes, "back.jpg", "realname") }
                d1.await() to d2.await()
            }
        } catch (e: Exception) {
            // catch (Exception) also catches CancellationException, so this rethrows when the
            // caller's coroutine was cancelled instead of reporting it as an upload failure.
            currentCoroutineContext().ensureActive()
            if (AppConfig.App.debug) println("🟡 [FaceVerification] OSS 上传失败: ${e.message}")
            return FaceSubmitOutcome.Failed("身份证照片上传失败，请重试")
        }

        // Any non-Success result is cast to Failure to read its message; past this check
        // resultFront is smart-cast to Success so url is readable. The front is checked first, so
        // if both uploads fail only the front's message is returned.
        if (resultFront !is OssUploadResult.Success) {
            return FaceSubmitOutcome.Failed("身份证正面上传失败：${(resultFront as OssUploadResult.Failure).message}")
        }
        if (resultBack !is OssUploadResult.Success) {
            return FaceSubmitOutcome.Failed("身份证反面上传失败：${(resultBack as OssUploadResult.Failure).message}")
        }
        val frontUrl = resultFront.url
        val backUrl  = resultBack.url
        if (AppConfig.App.debug) println("🟢 [FaceVerification] 准备就绪 front=$frontUrl back=$backUrl")

        // ── Step 2：提交三要素 + OSS 图片 URL，获取 certify_id ──────────────
        val outcome = FaceVerificationApi.initialize(certName, certNo, frontUrl, backUrl, metaInfo)

        // The when over the sealed FaceInitOutcome is exhaustive; only Ready yields a certifyId,
        // and the other branches return at once.
        val certifyId = when (outcome) {
            is FaceInitOutcome.Ready -> outcome.data.certifyId
            FaceInitOutcome.Unavailable -> {
                if (AppConfig.App.debug) println("🟡 [FaceVerification] 服务端未接入人脸核身（无可用降级通道，调用方只能提示重试）")
                return FaceSubmitOutcome.Unavailable
            }
            is FaceInitOutcome.Failed -> {
                if (AppConfig.App.debug) println("🟡 [FaceVerification] init 失败: ${outcome.message}")
                return FaceSubmitOutcome.Failed(outcome.message)
            }
        }

        // ── Step 3：H5 获取 certify_url（certifyId 原样透传）──
        val url = getCertifyUrl(certifyId)
        if (url == null) {
            if (AppConfig.App.debug) println("🟡 [FaceVerification] 获取 certify_url 失败")
            return FaceSubmitOutcome.Failed("获取人脸认证链接失败，请稍后重试")
        }
        // The certifyId is returned along with the URL so the caller can refer to this
        // certification after the scan.
        return FaceSubmitOutcome.Ready(certifyId = certifyId, certifyUrl = url)
    }

    /**
     * 获取 Web 端认证链接（certify_url）。
     * certifyId 原样透传，不做二次编解码。
     */
    private suspend fun getCertifyUrl(certifyId: String): String? {
        // Only the first 16 characters of the id are logged.
        if (AppConfig.App.debug) println("🟢 [FaceVerification] H5 模式获取认证链接 certifyId=${certifyId.take(16)}...")
        val response = FaceVerificationApi.verify(certifyId)
        // A null response and a blank certifyUrl both give null, which the caller turns into the
        // generic Failed message.
        return if (response != null && response.certifyUrl.isNotBlank()) {
            if (AppConfig.App.debug) println("🟢 [FaceVerification] 认证链接已就绪 url=${response.certifyUrl.take(80)}...")
            response.certifyUrl
        } else {
            if (AppConfig.App.debug) println("🟡 [FaceVerification] 获取认证链接失败")
            null
        }
    }
}

/** 提交认证并获取扫脸链接的结果。 */
sealed class FaceSubmitOutcome {
    /** 认证链接就绪，可启动扫脸 */
    data class Ready(val certifyId: String, val certifyUrl: String) : FaceSubmitOutcome()
    /** 服务端未接入人脸核身，无可用降级通道，调用方只能提示重试 */
    object Unavailable : FaceSubmitOutcome()
    /** 失败，带面向用户的提示信息 */
    data class Failed(val message: String) : FaceSubmitOutcome()
}
