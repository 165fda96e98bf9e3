/*
 * Checks text for sensitive content and returns the first hit or null. The word list is tried
 * first with case-insensitive substring search. Only after that are the pattern lines tried, one
 * per line, and only lines containing regex metacharacters are used.
 */
package com.telravo.app.core.sensitive

import com.telravo.app.api.model.SystemSettings
import com.telravo.app.core.config.AppConfig

/**
 * 各平台/本地系统设置敏感词：
 * 1. 优先子串（大小写不敏感）匹配 [SystemSettings.sensitiveWordList]
 * 2. 否则按行将 [SystemSettings.sensitiveWordPatterns] 中像正则的行编译为正则，IGNORE_CASE
 */
object SensitiveWordFilter {

    private const val TAG = "SensitiveWordFilter"

    /**
     * @return 命中的敏感词/规则展示串；未命中返回 null
     */
    fun findHit(text: String, settings: SystemSettings): String? {
        if (text.isBlank()) return null
        // Lowercased once, so each list word only needs lowercasing itself.
        val lower = text.lowercase()
        for (w in settings.sensitiveWordList) {
            if (w.isBlank()) continue
            if (lower.contains(w.lowercase())) return w
        }
        val patterns = settings.sensitiveWordPatterns
        if (patterns.isBlank()) return null
        for (line in patterns.lineSequence()) {
            val p = line.trim()
            if (p.isEmpty() || p.startsWith("#")) continue
            // Lines without metacharacters are skipped here, so a plain "spam" line never matches,
            // while "sp.m" is compiled as a regex.
            if (!looksLikeRegex(p)) continue
            try {
                if (Regex(p, RegexOption.IGNORE_CASE).containsMatchIn(text)) {
                    return p
                }
            } catch (e: Exception) {
                // 正则编译失败时，按关键词子串匹配本条
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] [findHit] 名单里的这一行像正则但编译不过，按关键词处理: rule=${p} err=${e.message}")
                }
                // An uncompilable line such as "a(b" falls back to a literal, case-insensitive
                // substring match.
                if (lower.contains(p.lowercase())) return p
            }
        }
        return null
    }

    private fun looksLikeRegex(line: String): Boolean =
        line.any { it in "(?)^$[]|*+\\{}." }
}
