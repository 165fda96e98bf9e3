package com.telravo.app.features.profile.vip

/**
 * VipAgreementSheetContent 的轻量段落模型，仅承载标题和正文列表。
 */
internal class AgreementSection(val title: String? = null, val paragraphs: List<String> = emptyList())
