/*
 * Creates the OkHttp-backed Ktor engine and adds one interceptor that relabels every non-multipart
 * request body as application/json. Also supplies the millisecond clock used by ApiSigning
 * timestamps.
 */
package com.telravo.app.core.network

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

fun createPlatformEngine(): HttpClientEngine {
    return OkHttp.create {
        config {
            // Non-multipart request bodies are always sent as application/json
            val forceContentType = Interceptor { chain ->
                val request = chain.request()
                // Bodiless requests such as GET pass through untouched.
                val body = request.body ?: return@Interceptor chain.proceed(request)
                // A missing header becomes an empty string, so those bodies are relabeled too.
                val contentType = request.header("Content-Type") ?: ""
                if (!contentType.startsWith("multipart/")) {
                    // The wrapper delegates length and bytes to the original body, so only the
                    // media type changes. OkHttp derives the sent Content-Type from it.
                    val newBody = object : RequestBody() {
                        override fun contentType() = "application/json".toMediaTypeOrNull()
                        override fun contentLength() = body.contentLength()
                        override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
                    }
                    // newBuilder keeps the URL and headers and swaps only the body.
                    val newRequest = request.newBuilder()
                        .method(request.method, newBody)
                        .build()
                    return@Interceptor chain.proceed(newRequest)
                }
                chain.proceed(request)
            }
            addInterceptor(forceContentType)
        }
    }
}

fun currentTimeMillis(): Long = System.currentTimeMillis()
