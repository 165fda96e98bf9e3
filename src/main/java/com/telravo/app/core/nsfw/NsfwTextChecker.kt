/*
 * Sorts outgoing text into SAFE, SUSPICIOUS or EXPLICIT. It first matches lowercased substrings
 * against two word lists, then counts phone and ID-card numbers. The first rule that matches
 * decides the result, so blocked words outrank suspicious words, and suspicious words outrank the
 * privacy checks. The word lists are mutable singleton state that updateWordLists replaces, and
 * check reads only their lowercased copies.
 */
package com.telravo.app.core.nsfw

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger

object NsfwTextChecker {

    private const val TAG = "NsfwTextChecker"

    // ==================== 限制类 — 命中后直接拦截不可发送 ====================
    private val defaultBlockedWords = setOf(
        // 赌博
        "赌博", "赌场", "博彩", "下注", "盘口", "赔率",
        "六合彩", "时时彩", "百家乐", "赌球", "赌马",
        // 色情
        "色情", "淫秽", "裸聊", "约炮", "嫖娼", "卖淫",
        "外围女", "援交", "一夜情",
        // 毒品
        "毒品", "吸毒", "冰毒", "海洛因", "大麻", "摇头丸", "K粉",
        "可卡因", "麻古",
        // 武器
        "枪支", "手枪", "步枪", "弹药", "炸药", "雷管",
        "手榴弹", "爆炸物",
    )

    // ==================== 可疑类 — 命中后需要进一步确认 ====================
    private val defaultSuspiciousWords = setOf(
        "代购", "刷单", "返利", "套现", "高利贷", "网贷", "贷款",
    )

    private var blockedWords: Set<String> = defaultBlockedWords
    private var suspiciousWords: Set<String> = defaultSuspiciousWords

    /**
     * check matches against these lowercased copies, not the originals, so they must be rebuilt
     * whenever the original sets change.
     */
    private var blockedLower: Set<String> = blockedWords.map { it.lowercase() }.toSet()
    private var suspiciousLower: Set<String> = suspiciousWords.map { it.lowercase() }.toSet()

    // 手机号
    private val phoneRegex = Regex("""1[3-9]\d{9}""")

    // 身份证号
    private val idCardRegex = Regex("""[1-9]\d{5}(?:19|20)\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\d|3[01])\d{3}[\dXx]""")

    // 银行卡号
    private val bankCardRegex = Regex("""\d{16,19}""")

    /** 替换词库，空列表保留原词库 */
    fun updateWordLists(blocked: List<String>, suspicious: List<String>) {
        // An empty list leaves that side unchanged, so a call with an empty blocked list and new
        // suspicious words replaces only the suspicious set. Duplicates collapse in toSet.
        if (blocked.isNotEmpty()) {
            blockedWords = blocked.toSet()
            blockedLower = blockedWords.map { it.lowercase() }.toSet()
        }
        if (suspicious.isNotEmpty()) {
            suspiciousWords = suspicious.toSet()
            suspiciousLower = suspiciousWords.map { it.lowercase() }.toSet()
        }
        AppLogger.p(TAG, "词库已更新: blocked=${blockedWords.size}, suspicious=${suspiciousWords.size}")
    }

    fun check(text: String): NsfwResult {
        val trimmed = text.trim()
        // Whitespace-only input also lands here and yields SAFE with confidence 0.
        if (trimmed.isEmpty()) return NsfwResult(category = NsfwCategory.SAFE)

        // Both the text and the word lists are lowercased, so the entry K粉 also matches k粉.
        // Characters without case are unaffected.
        val lower = trimmed.lowercase()

        // 1. 限制类关键词 → EXPLICIT，直接拦截
        val blockedHit = blockedLower.firstOrNull { lower.contains(it) }
        if (blockedHit != null) {
            AppLogger.p(TAG, "命中拦截词: $blockedHit")
            return NsfwResult(
                category = NsfwCategory.EXPLICIT,
                confidence = 1f,
                detail = "内容包含违规信息，无法发送",
            )
        }

        // 2. 可疑词 → SUSPICIOUS，可发送但需二次确认
        val suspiciousHit = suspiciousLower.firstOrNull { lower.contains(it) }
        if (suspiciousHit != null) {
            AppLogger.p(TAG, "命中可疑词: $suspiciousHit")
            return NsfwResult(
                category = NsfwCategory.SUSPICIOUS,
                confidence = 0.7f,
                detail = "内容可能包含敏感信息，需进一步确认",
            )
        }

        // 3. 敏感信息检测
        val phoneCount = phoneRegex.findAll(trimmed).count()
        val hasIdCard = idCardRegex.containsMatchIn(trimmed)

        // An ID-card match plus at least one phone match gives SUSPICIOUS at 0.7. For example, one
        // phone and one ID number are flagged, while two phones and no ID number fall through.
        if (phoneCount > 0 && hasIdCard) {
            AppLogger.p(TAG, "检测到隐私信息泄露风险: phones=$phoneCount, idCard=$hasIdCard")
            return NsfwResult(
                category = NsfwCategory.SUSPICIOUS,
                confidence = 0.7f,
                detail = "内容可能包含个人隐私信息，请谨慎发送",
            )
        }

        // Without an ID-card match, three or more phone matches give 0.6. Two phones alone end up
        // SAFE.
        if (phoneCount >= 3) {
            AppLogger.p(TAG, "检测到大量手机号: count=$phoneCount")
            return NsfwResult(
                category = NsfwCategory.SUSPICIOUS,
                confidence = 0.6f,
                detail = "内容包含多个手机号，请谨慎发送",
            )
        }

        // Reached only when no rule matched, so confidence keeps its default of 0.
        return NsfwResult(category = NsfwCategory.SAFE)
    }
}
