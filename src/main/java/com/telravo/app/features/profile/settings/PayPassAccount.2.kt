package com.telravo.app.features.profile.settings

import com.telravo.app.api.MineApi

/** 从 [MineApi.getCachedLocalUser] 读取绑定信息；无缓存用户时返回默认值。 */
fun payPassAccountFromCache(): PayPassAccount {
    val u = MineApi.cachedLocalUser ?: return PayPassAccount()
    return PayPassAccount(
        phone = u.phone,
        email = u.email,
        phoneBound = u.phoneBound,
    )
}

/** 手机号前 3 + `****` + 后 4；长度不超过 7 时原样返回。 */
fun String.maskPhone(): String {
    // Seven or fewer characters cannot keep 3 + 4 visible, e.g. "13812345678" becomes
    // "138****5678".
    if (length <= 7) return this
    return "${take(3)}****${takeLast(4)}"
}

/** 邮箱本地部分保留前 2 字符（本地部分不超过 2 字符时保留 1 个）+ `***` + @域名。 */
fun String.maskEmail(): String {
    val at = indexOf('@')
    // With no '@', or '@' first, the string is returned unmasked.
    if (at <= 0) return this
    val localPart = substring(0, at)
    val local = localPart.take(if (localPart.length <= 2) 1 else 2)
    return "$local***${substring(at)}"
}
