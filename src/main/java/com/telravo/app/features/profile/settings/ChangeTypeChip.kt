package com.telravo.app.features.profile.settings

/** 变更类型筛选项（label + changeType） */
private data class ChangeTypeChip(val label: String, val changeType: Int?)
