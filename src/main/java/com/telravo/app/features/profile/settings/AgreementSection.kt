package com.telravo.app.features.profile.settings

// ── 协议内容 ──────────────────────────────────────────────

// 协议章节：可选标题 + 段落列表
internal class AgreementSection(
    val title: String? = null,  // null 表示无标题
    val paragraphs: List<String> = emptyList(),
)
