package com.telravo.app.core.media

import android.content.Context

/** 获取视频时长（微秒） */
internal suspend fun videoDurationUs(ctx: Context, sourcePath: String): Long =
    MediaCompressor.durationUsOf(ctx, sourcePath)
