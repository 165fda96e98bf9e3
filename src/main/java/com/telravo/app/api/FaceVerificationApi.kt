/*
 * Runs the three backend steps of face identity verification: an init call that returns a certify
 * id, a verify call that exchanges that id for a redirect URL, and a query call that reports the
 * result. A polling helper sits on top of the query call. Each call posts a map body through
 * ToolsRequest.post and decodes the response's data element with that response's own parser. A
 * JSON null data element is treated as no result. Exceptions derived from Exception are caught:
 * initialize folds them into a FaceInitOutcome, and the other calls return null.
 */
package com.telravo.app.api

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonNull

/**
 * 人脸实名认证 API
 *
 * 1. [initialize] `POST /app/face` —— 获取 certify_id
 * 2. [verify]     `POST /app/face/verify` —— 换取认证跳转链接
 * 3. [queryResult] `POST /app/face/query` —— 查询认证结果
 */
object FaceVerificationApi {

    private const val INIT_URL = "/app/face"
    private const val VERIFY_URL = "/app/face/verify"
    private const val QUERY_URL = "/app/face/query"

    /** 后端业务码：501 人脸认证不可用 */
    const val CODE_FACE_UNAVAILABLE = 501

    /**
     * 初始化人脸认证：向后端请求 certify_id
     *
     * @param certName/certNo 用户真实姓名与身份证号
     * @param frontImage/backImage 证件正反面图片，空白时不提交
     * @param metaInfo 端设备环境信息，空白时不提交
     * @return [FaceInitOutcome]
     */
    suspend fun initialize(
        certName: String?,
        certNo: String?,
        frontImage: String? = null,
        backImage: String? = null,
        metaInfo: String? = null,
    ): FaceInitOutcome {
        return try {
            // Name and number are always sent, even when null, because the map allows null values.
            val body = mutableMapOf<String, Any?>(
                "cert_name" to certName,
                "cert_no" to certNo,
            )
            // Each optional field is added only when it is non-null and non-blank, so passing ""
            // or "  " omits the key instead of sending an empty value.
            frontImage?.takeIf { it.isNotBlank() }?.let { body["front_image"] = it }
            backImage?.takeIf { it.isNotBlank() }?.let { body["back_image"] = it }
            metaInfo?.takeIf { it.isNotBlank() }?.let { body["meta_info"] = it }
            val response = ToolsRequest.post(INIT_URL, body, false)
            val element = response.dataElement()
            // A JSON null data element skips decoding, so it ends in Failed below rather than in a
            // decode exception.
            val init = if (element is JsonNull) {
                null
            } else {
                response.jsonParser.decodeFromJsonElement(FaceVerifyInitResponse.serializer(), element)
            }
            // Ready needs a non-blank certifyId; a decoded response whose id is empty still gives
            // Failed with the generic retry message.
            if (init != null && init.certifyId.isNotBlank()) {
                if (AppConfig.App.debug) {
                    println("🟢 [FaceVerificationApi] 初始化成功 certifyId=${init.certifyId} outerOrderNo=${init.outerOrderNo}")
                }
                FaceInitOutcome.Ready(init)
            } else {
                FaceInitOutcome.Failed("人脸认证初始化失败，请稍后重试")
            }
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [FaceVerificationApi] initialize 业务失败[${e.code}]: ${e.serverMessage}")
            }
            if (e.code == CODE_FACE_UNAVAILABLE) {
                FaceInitOutcome.Unavailable
            } else {
                // A blank server message is replaced with the generic retry text, so the user
                // never sees an empty error.
                FaceInitOutcome.Failed(e.serverMessage.ifBlank { "人脸认证初始化失败，请稍后重试" })
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [FaceVerificationApi] initialize 异常: ${e.message}")
            }
            FaceInitOutcome.Failed("网络异常，请稍后重试")
        }
    }

    /**
     * 获取认证跳转链接
     *
     * @param certifyId 来源于 [initialize] 的 certify_id
     * @return 响应（含 certify_url）；失败返回 null
     */
    suspend fun verify(certifyId: String?): FaceVerifyUrlResponse? {
        return try {
            val response = ToolsRequest.post(VERIFY_URL, mapOf("certify_id" to certifyId), false)
            val element = response.dataElement()
            val data = if (element is JsonNull) {
                null
            } else {
                response.jsonParser.decodeFromJsonElement(FaceVerifyUrlResponse.serializer(), element)
            }
            // The decoded response is returned as is; certifyUrl is not checked for blankness.
            if (data != null) {
                if (AppConfig.App.debug) {
                    // Only the first 60 characters of the URL are logged.
                    println("🟢 [FaceVerificationApi] 获取认证链接成功 certifyId=${data.certifyId} url=${data.certifyUrl.take(60)}...")
                }
            }
            data
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [FaceVerificationApi] verify 业务失败[${e.code}]: ${e.serverMessage}")
            }
            // Business failures and other exceptions both return null, so callers cannot tell them
            // apart.
            null
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [FaceVerificationApi] verify 异常: ${e.message}")
            }
            null
        }
    }

    /**
     * 查询人脸认证结果（见 [FaceVerifyResultResponse]）
     *
     * @param certifyId [initialize] 返回的 certify_id
     * @return 响应；失败返回 null
     */
    suspend fun queryResult(certifyId: String?): FaceVerifyResultResponse? {
        return try {
            val response = ToolsRequest.post(QUERY_URL, mapOf("certify_id" to certifyId), false)
            val element = response.dataElement()
            val data = if (element is JsonNull) {
                null
            } else {
                response.jsonParser.decodeFromJsonElement(FaceVerifyResultResponse.serializer(), element)
            }
            if (data != null) {
                if (AppConfig.App.debug) {
                    println("🟢 [FaceVerificationApi] 查询结果 certifyId=${data.certifyId} passed=${data.passed}")
                }
            }
            data
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [FaceVerificationApi] queryResult 业务失败[${e.code}]: ${e.serverMessage}")
            }
            // A null here counts as a failed attempt in awaitPassed and does not overwrite its
            // last result.
            null
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [FaceVerificationApi] queryResult 异常: ${e.message}")
            }
            null
        }
    }

    /**
     * 轮询查询直到通过或尝试耗尽。
     *
     * @param certifyId 待确认的认证 id
     * @param attempts 最大尝试次数（至少 1 次）
     * @param intervalMillis 轮询间隔（毫秒）
     * @return 通过时返回该响应；否则返回最近一次非空响应，全部失败时为 null
     */
    suspend fun awaitPassed(
        certifyId: String?,
        attempts: Int = 4,
        intervalMillis: Long = 800L,
    ): FaceVerifyResultResponse? {
        var last: FaceVerifyResultResponse? = null
        // Non-positive attempts are raised to 1, so at least one query always runs. With the
        // defaults (4, 800) there are up to 4 queries and 3 waits, about 2.4 s of sleep in total.
        repeat(attempts.coerceAtLeast(1)) { i ->
            val r = queryResult(certifyId)
            // Only non-null responses are kept, so a later failed query does not erase an earlier
            // result that had not passed.
            if (r != null) last = r
            if (r != null && r.passed) return r
            // There is no wait after the final attempt. When attempts is 0 or less, i is 0 and
            // attempts - 1 is negative, so no delay runs.
            if (i < attempts - 1) delay(intervalMillis)
        }
        // The result is null only when every query failed.
        return last
    }
}
