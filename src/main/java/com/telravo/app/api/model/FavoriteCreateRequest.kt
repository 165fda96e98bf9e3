/*
 * Builds the body for creating or editing a favorite; both secondary constructors only map their
 * arguments onto the primary fields. The video-post form puts the post text in content, the author
 * name in title and videoUrl in desc. circleFavoriteVideoDesc builds that desc with
 * buildJsonObject, so quotes in the URL are escaped.
 */
package com.telravo.app.api.model

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * 新建 / 修改收藏的请求体；空字段不提交。
 * 动态收藏的两种写法（images/description，poster/userName/videoUrl）落到同一组字段上。
 */
data class FavoriteCreateRequest(
    val type: String,
    val content: String = "",
    val urls: List<String> = emptyList(),
    val url: String = "",
    val title: String = "",
    val desc: String = "",
    val sourceMsgId: String = "",
) {
    /**
     * images and description have no defaults, so a call naming them selects this constructor
     * instead of the primary one with urls and desc.
     */
    constructor(
        type: String,
        content: String = "",
        images: List<String>,
        url: String = "",
        title: String = "",
        description: String,
    ) : this(type, content = content, urls = images, url = url, title = title, desc = description)

    /** 动态正文作 content，作者昵称作 title */
    constructor(
        type: String,
        poster: List<String>,
        title: String,
        url: String,
        userName: String,
        videoUrl: String,
    ) : this(type, content = title, urls = poster, url = url, title = userName, desc = videoUrl)
}

/** 视频动态收藏的 desc：`{"video_url": "..."}` */
fun circleFavoriteVideoDesc(videoUrl: String): String =
    buildJsonObject { put("video_url", JsonPrimitive(videoUrl)) }.toString()
