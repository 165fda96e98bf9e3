/*
 * Holds one chat group's record as an immutable data class whose properties are all read-only
 * vals, so changing a setting means building a new instance with the generated copy function.
 */
package com.example.paopao.db

/**
 * Generated equality and hashCode compare every property, so two instances with the same groupId
 * but one differing flag are unequal. Only groupId and current are non-nullable and must be
 * supplied. maxMembers is the only numeric property; every other setting is a String, so callers
 * must parse it.
 */
data class Chat_group(
    val groupId: String,
    val groupName: String?,
    val groupNo: String?,
    val openimGroupId: String?,
    val portrait: String?,
    val notice: String?,
    val noticeTop: String?,
    val configMember: String?,
    val configInvite: String?,
    val configSpeak: String?,
    val configTitle: String?,
    val configAudit: String?,
    val configMedia: String?,
    val configAssign: String?,
    val configNickname: String?,
    val configPacket: String?,
    val configAmount: String?,
    val configScan: String?,
    val configReceive: String?,
    val configReceiveWhitelist: String?,
    val privacyNo: String?,
    val privacyScan: String?,
    val privacyName: String?,
    val canViewBusinessCard: String?,
    val configPacketDelay: String?,
    val configPacketDelayMinutes: String?,
    val configReward: String?,
    val configRewardAmount: String?,
    val configRewardUserNo: String?,
    val configRecall: String?,
    val current: String,
    val memberTop: String?,
    val memberDisturb: String?,
    val memberType: String?,
    val memberSpeak: String?,
    val memberWhite: String?,
    val memberRemark: String?,
    val memberSize: String?,
    val memberTotal: String?,
    val maxMembers: Long?,
    val ownerIsVip: String?,
    val isPrettyNumber: String?,
    val isBanned: String?,
    val riskLevel: String?
)
