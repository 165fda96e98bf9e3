/*
 * Returns the source video's size in bytes, querying content URIs and throwing
 * IllegalStateException when a plain file path does not exist.
 */
package com.telravo.app.core.media

import android.content.Context
import java.io.File

/**
 * 原始大小（支持 content:// URI）
 */
internal suspend fun videoOriginalSize(sourcePath: String, ctx: Context): Long =
    if (sourcePath.startsWith("content://")) {
        MediaCompressor.queryContentSize(ctx, sourcePath)
    } else {
        File(sourcePath).let { if (it.exists()) it.length() else throw IllegalStateException("视频文件不存在: $sourcePath") }
    }
