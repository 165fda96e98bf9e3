package com.telravo.app.core.upload

/** OSS 上传结果 */
sealed class OssUploadResult {
    /** 上传成功：[url] 为可访问地址，[objectKey] 为 OSS 对象路径 */
    data class Success(val url: String, val objectKey: String) : OssUploadResult()

    /** 上传失败：[code] 为 HTTP 状态码（本地异常为 -1） */
    data class Failure(val code: Int, val message: String) : OssUploadResult()
}
