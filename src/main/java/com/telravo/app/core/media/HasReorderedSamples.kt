package com.telravo.app.core.media

import android.content.Context

/** 检查视频是否有 B 帧（重排序的视频样本） */
internal suspend fun hasReorderedSamples(ctx: Context, sourcePath: String): Boolean =
    MediaCompressor.hasReorderedVideoSamples(ctx, sourcePath)
