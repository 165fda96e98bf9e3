/*
 * Fixed photo slots, each naming its upload file prefix.
 */
package com.telravo.app.features.merchant

/** 入驻所需的证件照槽位（固定 3 个），[filePrefix] 为上传文件名前缀。 */
enum class ApplyPhotoSlot(val filePrefix: String) {
    ID_CARD_FRONT("idcard_front"), ID_CARD_BACK("idcard_back"), LICENSE("license"),
}
