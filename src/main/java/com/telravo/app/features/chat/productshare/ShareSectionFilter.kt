package com.telravo.app.features.chat.productshare

/**
 * 分享目标的筛选：
 * - [ALL]：好友 + 群；
 * - [FRIEND]：仅好友；
 * - [GROUP]：仅群。
 */
enum class ShareSectionFilter { ALL, FRIEND, GROUP }
