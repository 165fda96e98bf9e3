/*
 * Shared constants for AI role fields, generation modes, chat messages, publish and audit states
 * and asset sources, plus helpers that turn codes into Chinese user-facing text. Each error-text
 * helper returns the server message when it is not blank, and only otherwise picks a fixed
 * fallback by code, ending in a generic retry text.
 */
package com.telravo.app.api.model

/** 字段名：角色名。 */
const val AI_ROLE_FIELD_NAME = "name"

/** 字段名：人设。 */
const val AI_ROLE_FIELD_PERSONA = "persona"

/** 字段名：世界观/背景故事。 */
const val AI_ROLE_FIELD_WORLDVIEW = "worldview"

/** 字段名：开场白。 */
const val AI_ROLE_FIELD_OPENING_LINE = "opening_line"

// ---------- AI 润色/创作 ----------

/** 联想/起草模式。 */
const val AI_ROLE_GEN_MODE_COMPOSE = "compose"

/** 润色扩写模式。 */
const val AI_ROLE_GEN_MODE_POLISH = "polish"

// ---------- 聊天消息 ----------

/** 消息发送方：用户 / AI。 */
const val AI_ROLE_MSG_SENDER_USER = 1
const val AI_ROLE_MSG_SENDER_AI = 2

/** 消息类型：文本 / 图片。 */
const val AI_ROLE_MSG_TYPE_TEXT = 1
const val AI_ROLE_MSG_TYPE_IMAGE = 2

// ---------- 发布状态 ----------

const val AI_ROLE_PUBLISH_DRAFT = 0
/**
 * aiRolePublishLabel matches these same numbers with literals, so a change here must be mirrored
 * there.
 */
const val AI_ROLE_PUBLISH_PUBLISHED = 1
const val AI_ROLE_PUBLISH_OFFLINE = 2
const val AI_ROLE_PUBLISH_PENDING_AUDIT = 3

/** 状态未设置。 */
const val AI_ROLE_STATUS_UNSET = -1

// ---------- 语音输入 ----------

/** 语音结果码：成功。 */
const val AI_ROLE_VOICE_OK = 0

/** 语音转写为空时的提示文案。 */
const val AI_ROLE_VOICE_EMPTY_TEXT = "没听清，再说一次吧"

/** 语音不可用兜底文案。 */
const val AI_ROLE_VOICE_UNAVAILABLE_TEXT = "语音输入暂时不可用，先打字聊吧"

/** 头像/设定图来源：1 生成；2 上传。 */
const val AI_ROLE_ASSET_SOURCE_GENERATED = 1
const val AI_ROLE_ASSET_SOURCE_UPLOADED = 2

// 审核状态：0 待审；1 过审；2 驳回；3 人工待审。
const val AUDIT_STATUS_PENDING = 0
/**
 * Only AUDIT_STATUS_MANUAL_PENDING changes the publish toast; the other audit values are not read
 * by these helpers.
 */
const val AUDIT_STATUS_PASS = 1
const val AUDIT_STATUS_REJECT = 2
const val AUDIT_STATUS_MANUAL_PENDING = 3

/** 评论最大字数。 */
const val AI_ROLE_COMMENT_MAX_CHARS = 500

/**
 * Unknown codes, including AI_ROLE_STATUS_UNSET (-1), give an empty label rather than a fallback.
 */
fun aiRolePublishLabel(status: Int) = when (status) {
    0 -> "草稿"; 1 -> "已发布"; 2 -> "已下架"; 3 -> "审核中"; else -> ""
}

/** 发布动作提示：publishStatus=1 发布成功 / 3 待审；auditStatus=3 人工待审。 */
fun aiRolePublishToast(publish: Boolean, publishStatus: Int, auditStatus: Int): String {
    // Unpublishing short-circuits: publish=false gives the offline text whatever the statuses are.
    if (!publish) return "已下架"
    if (publishStatus == AI_ROLE_PUBLISH_PUBLISHED) return "发布成功，其他人在广场上可以刷到了"
    // This must stay before the next check: publishStatus=3 with auditStatus=3 gives the
    // manual-review text, while auditStatus=0 falls to the cover-and-avatar text.
    if (publishStatus == AI_ROLE_PUBLISH_PENDING_AUDIT && auditStatus == AUDIT_STATUS_MANUAL_PENDING) return "已提交，人工审核通过后其他人才会看到"
    if (publishStatus == AI_ROLE_PUBLISH_PENDING_AUDIT) return "已提交，封面和头像审核通过后其他人才会看到"
    // Reached when publishing leaves status 0 or 2, giving a generic submitted text.
    return "已提交"
}

/** 审核原因：为空白时兜底一句可读文案。 */
fun auditReasonText(reason: String): String = reason.takeIf { it.isNotBlank() }
    ?: "内容不符合社区规范，请修改后重新提交"

fun aiRoleAssetErrorText(code: Int, serverMessage: String): String {
    // Whitespace-only server messages count as blank and fall through to the code table.
    if (serverMessage.isNotBlank()) return serverMessage
    return when (code) {
        400 -> "这张图不能存进形象库"
        404 -> "这张图已经不在库里了"
        409 -> "形象库满了，先删掉几张再试"
        else -> "操作失败，请稍后重试"
    }
}

fun aiRoleChatErrorText(code: Int, serverMessage: String): String {
    if (serverMessage.isNotBlank()) return serverMessage
    return when (code) {
        429 -> "今天的聊天次数已用完，明天再来吧"
        400 -> "消息不符合要求，换个说法试试"
        404 -> "这个角色暂时聊不了"
        502 -> "AI 没有正常回复，再试一次"
        else -> "发送失败，请稍后重试"
    }
}

/** 语音服务不可用判定：失败且 code 为 503/404。 */
fun AiRoleVoiceResult.isServiceUnavailable(): Boolean =
    !ok && (code == 503 || code == 404)

/**
 * Only 429 has its own text; every other code reuses the unavailable fallback constant.
 */
fun aiRoleVoiceErrorText(code: Int, serverMessage: String): String {
    if (serverMessage.isNotBlank()) return serverMessage
    return when (code) {
        429 -> "今天语音输入用得有点多，先打字聊吧"
        else -> AI_ROLE_VOICE_UNAVAILABLE_TEXT
    }
}

/**
 * Here 503 reads as the feature not yet being open.
 */
fun aiRoleGenErrorText(code: Int, serverMessage: String): String {
    if (serverMessage.isNotBlank()) return serverMessage
    return when (code) {
        429 -> "今日生成次数已用完，明天再来试试"
        400 -> "内容不符合要求，请修改后重试"
        503 -> "该功能暂未开放"
        502 -> "生成结果异常，请换个说法再试"
        else -> "生成失败，请稍后重试"
    }
}

fun aiRoleCommentErrorText(code: Int, serverMessage: String): String {
    if (serverMessage.isNotBlank()) return serverMessage
    return when (code) {
        400 -> "评论内容不符合要求"
        403 -> "没有权限删除这条评论"
        404 -> "评论或角色已不存在"
        else -> "操作失败，请稍后重试"
    }
}

fun aiRoleLikeErrorText(code: Int, serverMessage: String): String {
    if (serverMessage.isNotBlank()) return serverMessage
    return when (code) {
        400 -> "参数错误"
        404 -> "这个角色已经看不了了"
        else -> "操作失败，请稍后重试"
    }
}
