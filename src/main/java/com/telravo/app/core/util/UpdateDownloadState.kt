/*
 * Models an APK download as one of four states: idle, downloading with byte counts, ready, or
 * failed with a message.
 */
package com.telravo.app.core.util

/**
 * APK 下载的状态快照。
 */
sealed interface UpdateDownloadState {
    /** 空闲 */
    data object Idle : UpdateDownloadState

    /** 下载中；[totalBytes] 不大于 0 时 [percent] 为 null */
    data class Downloading(
        val downloadedBytes: Long = 0,
        val totalBytes: Long = 0,
    ) : UpdateDownloadState {
        /**
         * For example, 512 of 2048 bytes gives 25, and coerceIn caps any overshoot at 100.
         */
        val percent: Int?
            get() = if (totalBytes > 0) ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100) else null
    }

    /** 下载完成 */
    data object Ready : UpdateDownloadState

    data class Failed(val message: String) : UpdateDownloadState
}
