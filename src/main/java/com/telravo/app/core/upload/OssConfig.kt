/*
 * Holds the settings for direct PUT uploads and builds object addresses; objectUrl trims trailing
 * slashes from the endpoint, so endpoint "h/", bucket "b" and key "k" give "h/b/k".
 */
package com.telravo.app.core.upload

/**
 * 直传 OSS（已废弃的 PUT 方式）所需配置。客户端不内置 AccessKey：[default] 为空配置，
 * 正式上传走服务端下发凭证的 [OssUploader.uploadWithToken]。
 */
data class OssConfig(
    val endpoint: String,
    val bucket: String,
    val accessKey: String,
    val secretKey: String,
    val prefix: String = "",
) {
    /** 对象访问地址：`{endpoint}/{bucket}/{objectKey}` */
    fun objectUrl(objectKey: String): String = "${endpoint.trimEnd('/')}/$bucket/$objectKey"

    companion object {
        val default = OssConfig(endpoint = "", bucket = "", accessKey = "", secretKey = "")
    }
}
