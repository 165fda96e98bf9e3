// Part of the stand-in for the app's backend (stubs/server): the upload token of
// /common/getUploadToken and the upload target it names (POST multipart with "key" and "file"),
// which keeps each file in memory and serves it back at serverUrl/key.
package com.telravo.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import java.util.concurrent.ConcurrentHashMap

object Uploads {
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val policies = ConcurrentHashMap<String, String>()   // policy → fileKey prefix it allows

    fun clear() { files.clear(); policies.clear() }

    /** Keeps bytes the server itself makes and returns their URL. */
    fun put(key: String, bytes: ByteArray): String { files[key] = bytes; return "${Settings.baseUrl}/oss/$key" }

    fun token(uid: String, dir: String): Rec {
        val day = java.text.SimpleDateFormat("yyyyMMdd").format(java.util.Date())
        val fileKey = "${dir.ifBlank { "common" }}/$day/$uid"
        val policy = Store.newToken()
        policies[policy] = fileKey
        return rec("uploadType" to "oss", "accessKey" to "stub", "policy" to policy, "signature" to md5(policy),
            "fileKey" to fileKey, "filePath" to fileKey, "serverUrl" to "${Settings.baseUrl}/oss")
    }

    suspend fun serve(call: ApplicationCall, method: HttpMethod, path: String) {
        val key = path.removePrefix("/oss").trimStart('/')
        if (method == HttpMethod.Post && key.isEmpty()) {
            val fields = mutableMapOf<String, String>()
            var bytes: ByteArray? = null
            call.receiveMultipart(formFieldLimit = 512L * 1024 * 1024).forEachPart { part ->
                when (part) {
                    is PartData.FormItem -> fields[part.name ?: ""] = part.value
                    is PartData.FileItem -> bytes = part.provider().readRemaining().readByteArray()
                    else -> {}
                }
                part.dispose()
            }
            val k = fields["key"].orEmpty()
            val allowed = policies[fields["policy"].orEmpty()]
            // Unlike OSS PostObject, which checks the Signature field against the policy with the
            // secret key and enforces the policy's expiry and conditions, this stub only looks up
            // a policy token it issued and checks the key's prefix; signature and accessKey are
            // ignored, and tokens last until reset.
            if (allowed == null || !k.startsWith("$allowed/") || bytes == null) {
                return call.respondText("upload refused", status = HttpStatusCode.Forbidden)
            }
            files[k] = bytes!!
            return call.respondText("", status = HttpStatusCode.NoContent)
        }
        val data = files[key] ?: return call.respondText("not found", status = HttpStatusCode.NotFound)
        call.respondBytes(data, contentTypeOf(key))
    }

    private fun contentTypeOf(key: String): ContentType = when (key.substringAfterLast('.').lowercase()) {
        "jpg", "jpeg" -> ContentType.Image.JPEG
        "png" -> ContentType.Image.PNG
        "gif" -> ContentType.Image.GIF
        "mp4" -> ContentType.Video.MP4
        "mp3" -> ContentType.Audio.MPEG
        else -> ContentType.Application.OctetStream
    }
}
