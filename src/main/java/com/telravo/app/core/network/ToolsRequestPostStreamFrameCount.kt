package com.telravo.app.core.network

import com.telravo.app.core.util.AppLogger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.readUTF8Line

/**
 * Reads a streamed response line by line and passes every non-empty `data:` payload
 * (except `[DONE]`) to [onFrame]. Returns the number of frames delivered.
 * A non-200 status is logged and thrown as an API exception built from the error body.
 */
suspend fun postStreamFrameCount(
    response: HttpResponse,
    onFrame: (String) -> Unit,
): Int {
    val status = response.status.value
    if (status != 200) {
        // If reading the error body fails, an empty body is used so the status is still thrown.
        val errorBody = runCatching { response.bodyAsText() }.getOrDefault("")
        AppLogger.apiResponse(status, 0L, errorBody)
        throw ToolsRequest.apiExceptionFromErrorBody(status, errorBody)
    }

    var frameCount = 0
    val channel = response.bodyAsChannel()
    while (true) {
        val line = channel.readUTF8Line() ?: break
        if (!line.startsWith("data:")) continue
        // Drops the five characters of "data:", so "data: {…}" becomes "{…}".
        val data = line.substring(5).trim()
        // Empty payloads and the [DONE] marker are neither counted nor delivered.
        if (data.isEmpty() || data == "[DONE]") continue
        frameCount++
        onFrame(data)
    }
    return frameCount
}
