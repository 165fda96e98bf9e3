package com.telravo.app.features.chat

/** 会话类型。 */
enum class ChatType { PERSONAL, GROUP }
