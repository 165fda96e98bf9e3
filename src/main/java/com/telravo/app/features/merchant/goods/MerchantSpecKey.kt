/*
 * Builds, encodes and decodes the spec combinations behind merchant SKUs. merchantBuildCombos
 * validates the groups, enforces the combo cap and expands their Cartesian product into ordered
 * (name, value) lists. merchantEncodeSpecKey turns each list into a key. The decode functions
 * reverse that, either rebuilding groups from stored keys or producing a readable name.
 */
package com.telravo.app.features.merchant.goods

// ---- 约束 ----
/** 规格组合数量上限。 */
const val MERCHANT_MAX_SPEC_COMBOS = 60

/** 编码 spec_key 的分隔符（组合间 '|'，组内 key:value 用 ':'）。 */
private const val SEP_PART = '|'
private const val SEP_KV = ':'

/**
 * 多维规格组合求笛卡尔积。
 * 校验：每组须有名且≥1 值。成功返回每个 SKU 的 [(规格名,值)] 列表；任一组不合规返回拒绝文案。
 */
internal fun merchantBuildCombos(groups: List<MerchantSpecGroup>): MerchantComboResult {
    if (groups.isEmpty()) return MerchantComboResult.Rejected("请至少添加一个规格组")
    for (g in groups) {
        if (g.name.isBlank()) return MerchantComboResult.Rejected("请填写规格组名")
        if (g.values.isEmpty()) return MerchantComboResult.Rejected("「${g.name}」还没有可选值")
    }
    // 逐组累乘组合数，一旦超过上限 [MERCHANT_MAX_SPEC_COMBOS] 立即拒绝。
    var total = 1L
    // The cap is checked before expanding. For example, groups of 8 and 8 values give 64, which is
    // rejected after the second group, so no oversized list is ever built.
    for (g in groups) {
        total *= g.values.size.toLong()
        if (total > MERCHANT_MAX_SPEC_COMBOS) {
            return MerchantComboResult.Rejected(
                "规格组合有 $total 种，超过上限 $MERCHANT_MAX_SPEC_COMBOS 种；" +
                    "请减少规格组或每组的值（例如改成两组、每组 5 个值）",
            )
        }
    }
    // Starting from one empty combo lets the first group yield one combo per value. Earlier groups
    // vary slowest: [黑,白]×[单,双] gives 黑单, 黑双, 白单, 白双.
    var combos: List<List<Pair<String, String>>> = listOf(emptyList())
    for (g in groups) {
        val next = ArrayList<List<Pair<String, String>>>(combos.size * g.values.size)
        for (prefix in combos) for (v in g.values) next += prefix + (g.name to v)
        combos = next
    }
    return MerchantComboResult.Ok(combos)
}

/** [(名,值)] 编码成 spec_key。例：[("颜色","黑色"),("版本","双端")] → "颜色:黑色|版本:双端"。 */
fun merchantEncodeSpecKey(pairs: List<Pair<String, String>>): String =
    pairs.joinToString(SEP_PART.toString()) { (n, v) -> "$n$SEP_KV$v" }

/** spec_key 解码回 [(名,值)]；畸形/空返回 null。 */
fun merchantDecodeSpecKey(key: String): List<Pair<String, String>>? {
    if (key.isBlank()) return null
    val parts = key.split(SEP_PART)
    val pairs = ArrayList<Pair<String, String>>(parts.size)
    for (p in parts) {
        val i = p.indexOf(SEP_KV)
        // Rejects a part with no ':' or with an empty name or value. The next check rejects a
        // second ':'.
        if (i <= 0 || i == p.length - 1) return null
        if (p.indexOf(SEP_KV, i + 1) >= 0) return null
        val name = p.substring(0, i).trim()
        val value = p.substring(i + 1).trim()
        if (name.isEmpty() || value.isEmpty()) return null
        pairs += name to value
    }
    return pairs.takeIf { it.isNotEmpty() }
}

/**
 * 一次性解码一组 SKU 原始 key，并按规格名把它们合并成规格组。
 * 任一 key 无法解码时返回 [MerchantSpecDecode.groups] = null，并在 failedKeys 中给出原值。
 */
fun merchantDecodeSpecKeys(keys: List<String>): MerchantSpecDecode {
    val failed = mutableListOf<String>()
    // Insertion-ordered map and sets keep first-seen order and drop repeated values across keys.
    val groups = linkedMapOf<String, LinkedHashSet<String>>()
    for (k in keys) {
        val pairs = merchantDecodeSpecKey(k)
        if (pairs == null) {
            failed += k
        } else {
            for ((n, v) in pairs) groups.getOrPut(n) { linkedSetOf() }.add(v)
        }
    }
    // A single bad key discards all groups.
    if (failed.isNotEmpty()) return MerchantSpecDecode(null, failed)
    return MerchantSpecDecode(
        groups.map { (name, values) -> MerchantSpecGroup(name, values.toList()) },
        emptyList(),
    )
}

/** 规格的可读名：从 spec_key 还原（"值 / 值"）；无法解码时用 key。 */
fun merchantSpecNameFromKey(key: String): String {
    // For example, "颜色:黑色|版本:双端" becomes "黑色 / 双端".
    merchantDecodeSpecKey(key)?.let { return it.joinToString(" / ") { p -> p.second } }
    return key
}
