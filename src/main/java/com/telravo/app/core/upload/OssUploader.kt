/*
 * Uploads files to object storage by sending a multipart/form-data POST straight to the server URL
 * issued with an upload credential. Each token-based upload first fetches that credential, then
 * names the object with a random file name under the credential's key prefix. It builds the form
 * text fields and file headers as byte segments, sends them as one body, and maps the HTTP result
 * to OssUploadResult. The byte-array path assembles the whole body in memory, while the path-based
 * variant streams the file between the prebuilt segments under a declared Content-Length. A
 * deprecated PUT method signs its own request with keys from OssConfig, and every public method
 * turns exceptions into a Failure with code -1.
 */
package com.telravo.app.core.upload

import com.telravo.app.api.model.UploadTokenData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.FileStorage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.ChannelWriterContent
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.writeFully
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OSS 文件上传工具对象
 *
 * 通过 multipart/form-data 直传到 OSS 的 serverUrl（POST 策略上传）。
 *
 * 推荐用法：
 * ```
 * // 从字节数组上传（小文件）
 * val result = OssUploader.uploadAvatar(bytes, fileName = "avatar.jpg")
 *
 * // 从文件路径上传（大文件 / 视频）
 * val result = OssUploader.uploadFileWithToken(path, fileName)
 *
 * when (result) {
 *     is OssUploadResult.Success -> persist(result.url)
 *     is OssUploadResult.Failure -> showToast(result.message)
 * }
 * ```
 */
object OssUploader {

    private const val TAG = "OssUploader"

    /** 上传专用 HttpClient：非 2xx 不抛异常，并带超时配置 */
    private val httpClient by lazy {
        HttpClient(createUploadEngine()) {
            expectSuccess = false
            install(HttpTimeout) {
                // These base timeouts apply to every request made with this client;
                // uploadFileWithToken overrides requestTimeoutMillis per call to suit the file
                // size.
                requestTimeoutMillis = 60_000
                connectTimeoutMillis = 30_000
                socketTimeoutMillis = 60_000
            }
        }
    }

    /**
     * 使用服务端下发的上传凭证 + POST multipart 直传 OSS serverUrl。
     *
     * @param bytes    文件字节
     * @param fileName 原始文件名（用于推断扩展名；无扩展名时直接作为 OSS 文件名）
     * @param folder   目录（对应后端 `dir` 参数）
     */
    suspend fun uploadWithToken(
        bytes: ByteArray,
        fileName: String,
        folder: String = "common",
    ): OssUploadResult {
        return try {
            // The credential is fetched before anything else, and fetchUploadToken throws on
            // failure, so an unusable credential ends up in the catch below as Failure(-1).
            val tokenData = fetchUploadToken(folder)

            // 将上传文件名默认设置为时间戳+随机标识符的形式
            val extension = fileName.substringAfterLast('.', "")

            // The original name only contributes its extension, lowercased and stripped of
            // non-alphanumeric characters. For example, "Photo.JPG" becomes "<randomId>.jpg", and
            // "a.tar.gz" keeps just "gz". A name without a dot is uploaded under its own name, so
            // repeated uploads of it map to the same object key.
            val uploadFileName = if (extension.isNotEmpty()) {
                "${randomId(GMTDate())}.${extension.lowercase().filter { it.isLetterOrDigit() }}"
            } else {
                fileName
            }

            // The object key is the credential's fileKey prefix plus the generated name; it is
            // sent as the "key" form field, and that field decides where the server stores the
            // file.
            val objectKey = "${tokenData.fileKey}/$uploadFileName"
            // The returned URL is built on the client from serverUrl and the key; it is not read
            // from the server's response.
            val fullUrl = "${tokenData.serverUrl.trimEnd(*charArrayOf())}/$objectKey"

            if (AppConfig.App.debug) {
                println("🟢 [$TAG] uploadWithToken → $fullUrl size=${bytes.size} folder=$folder")
            }

            // 构造form-data参数并返回相应数据
            val buildMultipartParts = buildOssMultipartParts(
                accessKey = tokenData.accessKey,
                policy = tokenData.policy,
                signature = tokenData.signature,
                key = objectKey,
                fileName = uploadFileName,
            )
            // 在协程里构造对应的form-data（包含文件以及其它请求参数）
            val body = withContext(kotlinx.coroutines.Dispatchers.Default) {
                // Assembly copies the whole file into a new array sized preamble + file header +
                // file + footer, so it runs on the Default dispatcher rather than on the caller's
                // thread.
                buildMultipartParts.assemble(bytes)
            }

            // The POST goes to serverUrl itself, not to fullUrl. The boundary in the Content-Type
            // header must be the same string that separates the parts inside the body.
            val resp = httpClient.post(tokenData.serverUrl) {
                setBody(
                    io.ktor.http.content.ByteArrayContent(
                        bytes = body,
                        contentType = ContentType.parse("multipart/form-data; boundary=${buildMultipartParts.boundary}"),
                    ),
                )
            }

            val code = resp.status.value
            // Because expectSuccess is false, non-2xx statuses arrive here as normal responses
            // instead of exceptions, so the status range check is the only success test.
            if (code in 200..299) {
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] uploadWithToken ok code=$code$fullUrl")
                }
                OssUploadResult.Success(url = fullUrl, objectKey = objectKey)
            } else {
                // Reading the error body can itself fail; runCatching keeps that from hiding the
                // status code, and the status description is used when no usable body text is
                // available.
                val errBody = runCatching { resp.bodyAsText() }.getOrDefault("")
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] uploadWithToken fail code=$code body=$errBody")
                }
                OssUploadResult.Failure(
                    code = code,
                    message = errBody.ifBlank { resp.status.description },
                )
            }
        } catch (t: Throwable) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] uploadWithToken error: ${t.message}")
            }
            // Code -1 marks failures that never produced an HTTP status, such as the credential
            // fetch, network errors or timeouts.
            OssUploadResult.Failure(code = -1, message = t.message ?: "upload failed")
        }
    }

    /**
     * [uploadWithToken](ByteArray) 的"路径直传"变体，不把整个文件读入内存。
     *
     * 1. 读文件**声明长度**（[FileStorage.size]）
     * 2. 预构造 preamble + fileHeader + footer 三段 ByteArray
     * 3. 用 [ChannelWriterContent] 并显式给出 contentLength，按顺序流式写入：
     *    preamble → fileHeader → 文件内容 → footer
     *
     * @param path     本地文件路径（必须存在、可读）
     * @param fileName 上传到 OSS 后的文件名（含扩展名）
     * @param folder   OSS 目录段（对应后端 `dir` 参数）
     */
    suspend fun uploadFileWithToken(
        path: String,
        fileName: String,
        folder: String = "common",
    ): OssUploadResult {
        return try {
            // ① 读声明长度
            val fileSize = withContext(Dispatchers.IO) { FileStorage.size(path) }
                ?: return OssUploadResult.Failure(-1, "读不到文件大小: $path")
            if (fileSize <= 0L) {
                return OssUploadResult.Failure(-1, "读不到文件大小: $path")
            }

            // The rest mirrors uploadWithToken; only the body is streamed instead of assembled in
            // memory.
            val tokenData = fetchUploadToken(folder)

            val extension = fileName.substringAfterLast('.', "")
            val uploadFileName = if (extension.isNotEmpty()) {
                "${randomId(GMTDate())}.${extension.lowercase().filter { it.isLetterOrDigit() }}"
            } else {
                fileName
            }
            val objectKey = "${tokenData.fileKey}/$uploadFileName"
            val fullUrl = "${tokenData.serverUrl.trimEnd(*charArrayOf())}/$objectKey"

            if (AppConfig.App.debug) {
                println("🟢 [$TAG] uploadFileWithToken → $fullUrl size=${fileSize}B folder=$folder")
            }

            val parts = buildOssMultipartParts(
                accessKey = tokenData.accessKey,
                policy = tokenData.policy,
                signature = tokenData.signature,
                key = objectKey,
                fileName = uploadFileName,
            )

            // ② 流式 body：preamble → fileHeader → 文件内容 → footer
            val body = io.ktor.http.content.ChannelWriterContent(
                body = {
                    writeFully(parts.preamble)
                    writeFully(parts.fileHeader)
                    val written = FileStorage.writeToChannel(path, this)
                    if (written != fileSize) {
                        // 实际写入长度与声明长度不一致时提前抛出
                        throw IllegalStateException(
                            "文件在传输途中被改动: 声明 $fileSize$written",
                        )
                    }
                    writeFully(parts.footer)
                },
                contentType = ContentType.parse("multipart/form-data; boundary=${parts.boundary}"),
                status = null,
                contentLength = parts.totalLength(fileSize),
            )

            val resp = httpClient.post(tokenData.serverUrl) {
                timeout {
                    // 60s 基础 + 每 MB 1 秒，上限 600s
                    requestTimeoutMillis = (60_000L + (fileSize / 1_024 / 1_024 * 1_000)).coerceAtMost(600_000L)
                }
                setBody(body)
            }

            val code = resp.status.value
            if (code in 200..299) {
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] uploadFileWithToken ok code=$code$fullUrl")
                }
                OssUploadResult.Success(url = fullUrl, objectKey = objectKey)
            } else {
                val errBody = runCatching { resp.bodyAsText() }.getOrDefault("")
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] uploadFileWithToken fail code=$code body=$errBody")
                }
                OssUploadResult.Failure(
                    code = code,
                    message = errBody.ifBlank { resp.status.description },
                )
            }
        } catch (t: Throwable) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] uploadFileWithToken error: ${t.message}")
            }
            OssUploadResult.Failure(code = -1, message = t.message ?: "upload failed")
        }
    }

    /**
     * 直传 OSS（PUT）
     */
    @Deprecated("请使用 uploadWithToken()，避免在客户端硬编码 AccessKey")
    suspend fun upload(
        bytes: ByteArray,
        fileName: String,
        folder: String = "common",
        contentType: String? = null,
        config: OssConfig = OssConfig.default,
    ): OssUploadResult {
        return try {
            // 1) MIME 类型
            val mimeType = contentType ?: guessContentType(fileName)
            // 2) objectKey
            val objectKey = buildObjectKey(
                prefix = config.prefix,
                folder = folder,
                fileName = fileName,
            )
            // 3) Date + stringToSign
            val now = GMTDate()
            val httpDate = toHttpDateString(now)
            // The signed string is the HTTP date, a newline, then "/bucket/objectKey". The same
            // httpDate must go in the Date header, or the server cannot rebuild the string it
            // verifies.
            val stringToSign = buildString {
                append(httpDate).append("\n/")
                append(config.bucket).append('/').append(objectKey)
            }
            // 4) HMAC-SHA1 + Base64
            val signature = hmacSha1Base64(config.secretKey, stringToSign)
            // The Authorization header value has the form "accessKey:base64(HMAC-SHA1(secretKey,
            // stringToSign))".
            val authorization = "${config.accessKey}:$signature"

            // 5) URL & 发起请求
            val url = config.objectUrl(objectKey)
            if (AppConfig.App.debug) {
                println("🟢 [$TAG] upload → $url size=${bytes.size} type=$mimeType")
            }

            val resp = httpClient.request(url) {
                this.method = HttpMethod.Put
                header(HttpHeaders.Date, httpDate)
                header(HttpHeaders.Authorization, authorization)
                setBody(io.ktor.http.content.ByteArrayContent(bytes))
            }

            val code = resp.status.value
            if (code in 200..299) {
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] upload ok code=$code$url")
                }
                OssUploadResult.Success(url = url, objectKey = objectKey)
            } else {
                val errBody = runCatching { resp.bodyAsText() }.getOrDefault("")
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] upload fail code=$code body=$errBody")
                }
                OssUploadResult.Failure(
                    code = code,
                    message = errBody.ifBlank { resp.status.description },
                )
            }
        } catch (t: Throwable) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] upload error: ${t.message}")
            }
            OssUploadResult.Failure(code = -1, message = t.message ?: "upload failed")
        }
    }

    // ======================== 语义化便捷方法 ========================

    suspend fun uploadAvatar(bytes: ByteArray, fileName: String = "avatar.jpg"): OssUploadResult =
        uploadWithToken(bytes, fileName, folder = "avatar")

    /**
     * Each convenience method only fixes the folder ("avatar", "image", "audio", "video", "file")
     * passed as the credential's dir parameter; all of them hold the whole file in memory.
     */
    suspend fun uploadImage(bytes: ByteArray, fileName: String): OssUploadResult =
        uploadWithToken(bytes, fileName, folder = "image")

    suspend fun uploadAudio(bytes: ByteArray, fileName: String): OssUploadResult =
        uploadWithToken(bytes, fileName, folder = "audio")

    suspend fun uploadVideo(bytes: ByteArray, fileName: String): OssUploadResult =
        uploadWithToken(bytes, fileName, folder = "video")

    suspend fun uploadFile(bytes: ByteArray, fileName: String): OssUploadResult =
        uploadWithToken(bytes, fileName, folder = "file")

    // ======================== 内部辅助 ========================

    /**
     * 拉取 OSS 上传临时凭证
     *
     * 接口：`GET /common/getUploadToken?dir={folder}`
     * 数据：`{ accessKey, serverUrl, signature, fileKey, policy }`
     */
    private suspend fun fetchUploadToken(dir: String): UploadTokenData {
        // The dir value is forwarded as a query parameter and decides which fileKey prefix the
        // returned credential carries.
        val resp = ToolsRequest.get(
            "/common/getUploadToken",
            mapOf("dir" to dir),
            false,
        )
        // Both a non-success response and missing data throw, so callers must call this inside
        // their try block; each upload method in this object does.
        if (!resp.isSuccess) {
            throw RuntimeException("获取上传Token失败: ${resp.msg}")
        }
        return resp.getData(UploadTokenData.serializer())
            ?: throw RuntimeException("")
    }

    private fun buildObjectKey(prefix: String, folder: String, fileName: String): String {
        val now = GMTDate()
        // Date and random part come from the same GMTDate. For example, prefix "app", folder
        // "avatar" and "me.PNG" give "app/avatar/<yyyyMMdd>/<randomId>.png". A blank prefix or
        // folder is left out rather than producing an empty path segment.
        val yyyyMMdd = toYyyyMmDd(now)
        val ext = fileName.substringAfterLast('.', missingDelimiterValue = "")
            .lowercase()
            .filter { it.isLetterOrDigit() }
            .let { if (it.isNotEmpty()) ".$it" else "" }
        val randomName = randomId(now) + ext

        return buildList {
            if (prefix.isNotBlank()) add(prefix.trim(*charArrayOf()))
            if (folder.isNotBlank()) add(folder.trim(*charArrayOf()))
            add(yyyyMMdd)
            add(randomName)
        }.joinToString("/")
    }

    private fun randomId(now: GMTDate): String {
        val buf = StringBuilder(24)
        // 时间戳十六进制 + 8 位随机十六进制字符
        buf.append(now.timestamp.toString(16))
        repeat(8) {
            buf.append("0123456789abcdef"[Random.nextInt(16)])
        }
        return buf.toString()
    }

    /**
     * 构建 OSS multipart/form-data body 应该包含的各部分（字符串字段 + 文件头部 + 尾部）。
     *
     * body 拆成 preamble / fileHeader / footer 三段：[uploadWithToken] 用
     * [OssMultipartParts.assemble] 拼成完整 ByteArray，[uploadFileWithToken] 用
     * [ChannelWriterContent] 分段写。
     */
    private fun buildOssMultipartParts(
        accessKey: String,
        policy: String,
        signature: String,
        key: String,
        fileName: String,
        fileContentType: String = "application/octet-stream",
    ): OssMultipartParts {
        // The boundary embeds a fresh random id on every call, so the Content-Type header must
        // take it from the returned parts, not rebuild it.
        val boundary = "----oss-upload-${randomId(GMTDate())}"

        // The file part's headers end with a blank line (CRLF CRLF), so the raw file bytes written
        // next start the part's content directly.
        val fileHeaderStr = buildString {
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; "
                + "name=\"file\"; "
                + "filename=\"$fileName\"")
            append("\r\n")
            append("Content-Type: $fileContentType").append("\r\n")
            append("\r\n")
        }
        // The footer starts with CRLF to end the file content, then the closing delimiter
        // "--boundary--" terminates the whole body.
        val footerStr = "\r\n--$boundary--\r\n"

        // The four credential fields go before the file part; the footer closes the body right
        // after the file bytes, so no field can follow the file.
        val preambleStr = buildString {
            append(textPart("--", boundary, "\r\n", "OSSAccessKeyId", accessKey))
            append(textPart("--", boundary, "\r\n", "policy", policy))
            append(textPart("--", boundary, "\r\n", "signature", signature))
            append(textPart("--", boundary, "\r\n", "key", key))
        }

        return OssMultipartParts(
            boundary = boundary,
            preamble = preambleStr.encodeToByteArray(),
            fileHeader = fileHeaderStr.encodeToByteArray(),
            footer = footerStr.encodeToByteArray(),
        )
    }

    /**
     * multipart/form-data body 的分段。
     *
     * [assemble] 拼成完整 ByteArray；streaming 版本（[uploadFileWithToken]）把
     * preamble / fileHeader / footer 分别写入 [ChannelWriterContent]，文件内容由
     * [FileStorage.writeToChannel] 写在 fileHeader 与 footer 之间。
     */
    private class OssMultipartParts(
        val boundary: String,
        val preamble: ByteArray,
        val fileHeader: ByteArray,
        val footer: ByteArray,
    ) {
        /**
         * This total must equal the byte count actually written. The streaming path declares it as
         * Content-Length, and assemble uses it to size its array.
         */
        fun totalLength(fileSize: Long): Long =
            preamble.size.toLong() + fileHeader.size.toLong() + fileSize + footer.size.toLong()

        fun assemble(fileBytes: ByteArray): ByteArray {
            // Each copy starts where the previous segment ended, so the array is filled end to end
            // in the order preamble, fileHeader, file, footer with no gaps.
            val out = ByteArray(totalLength(fileBytes.size.toLong()).toInt())
            var off = 0
            preamble.copyInto(out, off); off += preamble.size
            fileHeader.copyInto(out, off); off += fileHeader.size
            fileBytes.copyInto(out, off); off += fileBytes.size
            footer.copyInto(out, off)
            return out
        }
    }

    private fun textPart(
        prefix: String,
        boundary: String,
        crlf: String,
        name: String,
        value: String,
    ): String = buildString {
        // Each text field is "--boundary", its Content-Disposition line, a blank line, then the
        // value followed by CRLF. The next part's delimiter can then start immediately.
        append(prefix).append(boundary).append(crlf)
        append("Content-Disposition: form-data; name=\"$name\"").append(crlf)
        append(crlf)
        append(value).append(crlf)
    }

    private fun guessContentType(fileName: String): String {
        // Only the text after the last dot counts, compared case-insensitively. For example,
        // "a.tar.gz" yields "gz", which falls to application/octet-stream, as does a name without
        // a dot.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png"         -> "image/png"
            "gif"         -> "image/gif"
            "webp"        -> ""
            "bmp"         -> "image/bmp"
            "heic"        -> "image/heic"
            "mp3"         -> "audio/mpeg"
            "m4a"         -> "audio/mp4"
            "wav"         -> "audio/wav"
            "aac"         -> "audio/aac"
            "amr"         -> "audio/amr"
            "mp4"         -> "video/mp4"
            "mov"         -> "video/quicktime"
            "3gp"         -> "video/3gpp"
            "pdf"         -> "application/pdf"
            "zip"         -> "application/zip"
            "txt", "log"  -> "text/plain; charset=utf-8"
            "json"        -> "application/json"
            else          -> "application/octet-stream"
        }
    }

    /* RFC 1123 / HTTP-Date: "Wed, 21 Oct 2015 07:28:00 GMT" */
    private fun toHttpDateString(date: GMTDate): String {
        val dayOfWeek = date.dayOfWeek.value
        // Numeric fields are zero-padded to two digits, so hour 7 becomes "07". Day of week and
        // month are taken from the enums' value strings.
        val day = date.dayOfMonth.toString().padStart(2, '0')
        val month = date.month.value
        val year = date.year.toString()
        val hour = date.hours.toString().padStart(2, '0')
        val min = date.minutes.toString().padStart(2, '0')
        val sec = date.seconds.toString().padStart(2, '0')
        return "$dayOfWeek, $day $month $year $hour:$min:$sec GMT"
    }

    private fun toYyyyMmDd(date: GMTDate): String {
        val y = date.year.toString().padStart(4, '0')
        // The month enum's ordinal starts at 0 for January, hence the +1 before padding to two
        // digits.
        val m = (date.month.ordinal + 1).toString().padStart(2, '0')
        val d = date.dayOfMonth.toString().padStart(2, '0')
        return "$y$m$d"
    }
}
