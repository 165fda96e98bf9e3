/*
 * Holds one friend record as an immutable value: every field is a val, so a change means building
 * a new instance, for example with the generated copy.
 */
package com.example.paopao.db

/**
 * Only userId, current and the Long fields are non-null, so each must be given; the other strings
 * may be null. As a data class, two instances with equal fields compare equal and share a hash
 * code, so duplicates collapse in sets and map keys.
 */
data class Chat_friend(val userId : String,
                       val groupId : String?,
                       val portrait : String?,
                       val nickname : String?,
                       val userNo : String?,
                       val remark : String?,
                       val gender : String?,
                       val intro : String?,
                       val top : String?,
                       val disturb : String?,
                       val black : String?,
                       val friendType : String?,
                       val friendSource : String?,
                       val isSystem : Long,
                       val allowReceiveMsg : Long,
                       val vipLevel : Long,
                       val isVip : Long,
                       val vipExpired : Long,
                       val vipCurrentExp : Long,
                       val vipNextExp : Long,
                       val isPrettyNumber : Long,
                       val riskLevel : String?,
                       val current : String,
                       val vipExpireAt : Long = 0)
