/*
 * Works out which contacts (SMS to the phone, or email) can verify a payment password, built from
 * the cached local user. It gives raw targets for requests and masked strings for display. A phone
 * counts only if it is bound, non-empty and has none of the placeholder prefixes. defaultChannel
 * prefers SMS and yields EMAIL even when no channel exists.
 */
package com.telravo.app.features.profile.settings
import com.telravo.app.api.MineApi

/**
 * 支付密码验证可用的账号信息（手机 / 邮箱）及通道判断。
 */
data class PayPassAccount(
    val phone: String = "",
    val email: String = "",
    /** 手机号是否已绑定 */
    val phoneBound: Boolean = true,
) {
    /** 手机号已绑定、非空，且不是 wx_ / ios_ / em_ 前缀的占位值 */
    val hasPhoneChannel: Boolean
        get() = phoneBound
            && phone.isNotEmpty()
            && !phone.startsWith("wx_")
            && !phone.startsWith("ios_")
            && !phone.startsWith("em_")

    /** 邮箱是否非空白 */
    val hasEmailChannel: Boolean
        get() = email.isNotBlank()

    /** 是否至少有一个可用通道 */
    val hasAnyChannel: Boolean
        get() = hasPhoneChannel || hasEmailChannel

    /** 默认通道：有手机通道时用短信，否则用邮箱 */
    val defaultChannel: PayPassChannel
        get() = if (hasPhoneChannel) PayPassChannel.SMS else PayPassChannel.EMAIL

    /** 根据 channel 直接取目标字符串；给请求参数用，未经 mask */
    fun targetOf(channel: PayPassChannel): String =
        if (channel == PayPassChannel.SMS) phone else email

    /** 根据 channel 取脱敏后的展示字符串 */
    fun maskedTargetOf(channel: PayPassChannel): String =
        if (channel == PayPassChannel.SMS) phone.maskPhone() else email.maskEmail()
}

/** 从 [MineApi.getCachedLocalUser] 读取绑定信息；无缓存用户时返回默认值。 */
fun payPassAccountFromCache(): PayPassAccount {
    // With no cached user, the defaults leave both phone and email empty, so hasAnyChannel is
    // false.
    val u = MineApi.cachedLocalUser ?: return PayPassAccount()
    return PayPassAccount(
        phone = u.phone,
        email = u.email,
        phoneBound = u.phoneBound,
    )
}

/** 手机号前 3 + `****` + 后 4；长度不超过 7 时原样返回。 */
fun String.maskPhone(): String {
    // "13812345678" becomes "138****5678". Seven or fewer characters are returned unmasked.
    if (length <= 7) return this
    return "${take(3)}****${takeLast(4)}"
}

/** 邮箱本地部分保留前 2 字符（本地部分不超过 2 字符时保留 1 个）+ `***` + @域名。 */
fun String.maskEmail(): String {
    val at = indexOf('@')
    // No '@' (-1), or '@' as the first character (0), returns the input unchanged.
    if (at <= 0) return this
    val localPart = substring(0, at)
    val local = localPart.take(if (localPart.length <= 2) 1 else 2)
    return "$local***${substring(at)}"
}
