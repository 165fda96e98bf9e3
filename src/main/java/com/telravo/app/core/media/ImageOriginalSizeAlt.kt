/*
 * Mirrors imageOriginalSize: content URIs are queried by path; otherwise sourceFile must be
 * non-null and its length is returned.
 */
package com.telravo.app.core.media

import android.content.Context
import java.io.File

/**
 * 原始图片大小查询（支持 content:// URI）
 */
internal suspend fun imageOriginalSizeAlt(
    isContentUri: Boolean,
    ctx: Context,
    sourcePath: String,
    sourceFile: File?
): Long = if (isContentUri) {
    MediaCompressor.queryContentSize(ctx, sourcePath)
} else {
    sourceFile!!.length()
}
