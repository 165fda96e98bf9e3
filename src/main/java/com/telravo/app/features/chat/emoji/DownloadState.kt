/*
 * Lists the four states a download can be in: idle, in progress, done or failed.
 */
package com.telravo.app.features.chat.emoji

enum class DownloadState { IDLE, DOWNLOADING, DONE, ERROR }
