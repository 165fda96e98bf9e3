/*
 * Maps message type strings to enum constants, with lookup by exact string match.
 */
package com.telravo.app.api.model

/**
 * 消息类型
 */
enum class MsgType(val value: String) {
    TEXT("text"),
    IMAGE("image"),
    AUDIO("audio"),
    VIDEO("video"),
    FILE("file"),
    LOCATION("location"),
    /** 名片 */
    CARD("card"),
    /** 红包 */
    RED_PACKET("red_packet"),
    /** 转账 */
    TRANSFER("transfer"),
    SYSTEM("system"),
    /** 自定义 */
    CUSTOM("custom"),
    /** 引用 */
    QUOTE("quote"),
    /** 撤回 */
    REVOKE("revoke"),
    /** 未知 */
    UNKNOWN("unknown");

    companion object {
        /**
         * Linear scan; null or unrecognised input, e.g. "Text" since matching is case-sensitive,
         * yields UNKNOWN rather than throwing.
         */
        fun fromValue(value: String?): MsgType = entries.find { it.value == value } ?: UNKNOWN
    }
}
