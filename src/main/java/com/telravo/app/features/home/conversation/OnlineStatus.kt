package com.telravo.app.features.home.conversation

/**
 * 会话列表在线 / 离线共用状态：
 * - Loading：加载中
 * - Online：在线
 * - Offline：离线
 */
enum class OnlineStatus { Loading, Online, Offline }
