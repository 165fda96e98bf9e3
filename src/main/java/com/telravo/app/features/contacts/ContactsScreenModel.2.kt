package com.telravo.app.features.contacts

import com.telravo.app.core.util.HanPinyin
import com.telravo.app.openim.OpenIMFriendInfo

internal fun OpenIMFriendInfo.toUI(): ContactItemUI {
    // Blank remark or nickname is skipped; userID is the final fallback.
    val show = remark.takeIf { it.isNotBlank() } ?: nickname.takeIf { it.isNotBlank() } ?: userID
    return ContactItemUI(
        userId = userID,
        showName = show,
        faceURL = faceURL,
        remark = remark,
        section = computeSection(show),
    )
}

/**
 * Names with no first letter go to the "#" section, which sorts last.
 */
internal fun computeSection(
    name: String,
): String = HanPinyin.firstLetterOrNull(name) ?: "#"

// 列表排序：索引分组优先（# 置末），再按分组字母、姓名拼音排序，同拼音按 showName 兜底。
internal fun List<ContactItemUI>.sortedWithSection(): List<ContactItemUI> {
    if (isEmpty()) return this
    // Pinyin is computed once per item here rather than on every comparison.
    val withPinyin = this.map { it to HanPinyin.pinyinSpellOfName(it.showName) }
    return withPinyin
        .sortedWith(
            compareBy<Pair<ContactItemUI, String>>(
                { if (it.first.section == "#") 1 else 0 }, // # 置末
                { it.first.section },
                { it.second },          // 姓名拼音
                { it.first.showName },  // 同拼音按整名兜底
            ),
        )
        .map { it.first }
}
