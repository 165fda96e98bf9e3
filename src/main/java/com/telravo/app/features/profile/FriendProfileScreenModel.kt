package com.telravo.app.features.profile

/**
 * Nickname wins over remark, then known name, then "用户" plus user number; otherwise returns
 * knownName unchanged.
 */
fun resolveProfileShowName(
    nickname: String,
    remark: String,
    userNo: String,
    knownName: String,
): String {
    val trimmedNickname = nickname.trim()
    val trimmedRemark = remark.trim()
    val trimmedKnown = knownName.trim()
    return when {
        trimmedNickname.isNotBlank() -> trimmedNickname
        trimmedRemark.isNotBlank() -> trimmedRemark
        trimmedKnown.isNotBlank() -> trimmedKnown
        userNo.isNotBlank() -> "用户${userNo.trim()}"
        else -> knownName
    }
}
