package com.telravo.app.features.chat.emoji

/** 一个 Tab：key、类型与 Tab 文案。 */
internal data class TabItem(val key: String, val kind: TabKind, val label: String)
