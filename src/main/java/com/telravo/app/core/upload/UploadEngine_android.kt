package com.telravo.app.core.upload

import android.util.Base64
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** 上传专用引擎（OkHttp，不改写请求体类型）。 */
internal fun createUploadEngine(): HttpClientEngine = OkHttp.create()

/** HMAC-SHA1 后 Base64（OSS 签名）。 */
internal fun hmacSha1Base64(key: String, data: String): String =
    Base64.encodeToString(
        Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.encodeToByteArray(), "HmacSHA1")) }
            .doFinal(data.encodeToByteArray()),
        Base64.NO_WRAP
    )
