/*
 * Builds the JSON response strings sent back to JavaScript, each an object with code, msg and
 * data. The ok overloads use code 200 and msg "ok", while fail takes the caller's code and sets
 * data to JSON null.
 */
package com.telravo.app.features.webview

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun ok(data: JsonObject): String = buildJsonObject {
    put("code", 200)
    put("msg", "ok")
    put("data", data)
}.toString()

fun ok(data: String): String = buildJsonObject {
    put("code", 200)
    put("msg", "ok")
    put("data", data)
}.toString()

fun ok(data: Boolean): String = buildJsonObject {
    put("code", 200)
    put("msg", "ok")
    put("data", data)
}.toString()

fun fail(code: Int, msg: String): String = buildJsonObject {
    put("code", code)
    put("msg", msg)
    put("data", JsonNull)
}.toString()
