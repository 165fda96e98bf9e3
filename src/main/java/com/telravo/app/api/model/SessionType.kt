/*
 * Maps numeric session codes to SINGLE or GROUP.
 */
package com.telravo.app.api.model

/** 通话会话类型：1 单聊，2 群聊；未知值按单聊处理 */
enum class SessionType(val value: Int) {
    SINGLE(1),
    GROUP(2);

    companion object {
        /**
         * This is a linear search over entries, so from(2) gives GROUP and from(0) gives SINGLE.
         */
        fun from(value: Int): SessionType = entries.firstOrNull { it.value == value } ?: SINGLE
    }
}
