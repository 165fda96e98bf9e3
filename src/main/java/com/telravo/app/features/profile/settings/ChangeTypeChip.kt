package com.telravo.app.features.profile.settings

/** 变更类型筛选项（label + changeType） */
internal data class ChangeTypeChip(val label: String, val changeType: Int?)
