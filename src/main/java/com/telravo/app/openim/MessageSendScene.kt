package com.telravo.app.openim

/**
 * 消息发送场景，用于按场景做差异化校验
 */
enum class MessageSendScene {
    /** 文本消息 */
    TEXT,
    /** 仅通过 URL 发送的表情 */
    EMOJI_URL,
    /** 图片 */
    IMAGE,
    /** 语音 */
    VOICE,
    /** 视频 */
    VIDEO,
    /** 文件 */
    FILE,
    /** 礼物消息 */
    GIFT,
    /** 转发 */
    FORWARD,
    /** 群公告（拦截直接放行，不校验） */
    GROUP_NOTICE,
    /** 其他自定义 */
    CUSTOM,
    /** 未标注或未知 */
    UNKNOWN
}
