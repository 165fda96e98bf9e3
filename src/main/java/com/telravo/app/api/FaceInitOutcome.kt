/*
 * Three-way result of starting face verification, which callers can match exhaustively; only Ready
 * carries initialization data.
 */
package com.telravo.app.api

/**
 * 发起人脸核验初始化的结果：
 *
 * - [Ready]：初始化成功，[Ready.data] 为初始化数据
 * - [Failed]：失败，[Failed.message] 为错误信息
 * - [Unavailable]：当前不可用人脸验证
 */
sealed interface FaceInitOutcome {
    data class Ready(val data: FaceVerifyInitResponse) : FaceInitOutcome
    data class Failed(val message: String) : FaceInitOutcome
    data object Unavailable : FaceInitOutcome
}
