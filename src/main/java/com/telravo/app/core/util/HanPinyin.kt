/*
 * Maps CJK Unified Ideographs to toneless lowercase pinyin syllables for sorting and grouping
 * names. When the object is first used, it fills a table with one short per covered code point.
 * Each character is transliterated with ICU and looked up in the fixed syllable list, and
 * characters without a match keep -1. syllableOf reads that table, and the two public functions
 * build a sort key and an A–Z group letter from it.
 */
package com.telravo.app.core.util

object HanPinyin {

    // Covered code points: U+4E00 through U+9FFF (CJK Unified Ideographs)
    private const val RANGE_COUNT = 20992
    private const val RANGE_START = 19968

    private val syllables = (
        "yi|ding|kao|qi|shang|xia|han|wan|zhang|san|ji|bu|yu|mian|gai|chou|" +
        "zhuan|qie|pi|shi|qiu|bing|ye|cong|dong|si|cheng|diu|liang|you|yan|sang|" +
        "gun|jiu|ge|ya|qiang|zhong|jie|feng|guan|chuan|chan|lin|zhuo|zhu|ba|" +
        "dan|wei|jing|li|ju|pie|fu|nai|wu|tuo|me|zhi|zha|hu|fa|le|" +
        "yin|ping|pang|qiao|guai|mie|xi|xiang|shu|dou|nang|jia|mao|mai|" +
        "luan|zi|ru|xue|sha|na|gan|suo|cui|zhe|qian|gui|jue|ma|" +
        "zheng|er|chu|kui|yun|sui|gen|xie|tou|wang|kang|da|jiao|hai|" +
        "heng|mu|ting|qin|bo|lian|duo|ren|shen|ze|jin|pu|reng|" +
        "fo|lun|cang|zai|ta|xian|hong|tong|dai|ling|chao|chang|sa|" +
        "men|fan|yang|wo|jian|yao|fen|di|fang|pei|diao|dun|xin|" +
        "ai|xiu|tang|huo|hui|che|xun|nu|gu|ni|ban|xu|zhou|" +
        "qu|ci|beng|ga|dian|bi|zhao|zuo|ti|zhan|he|she|gou|" +
        "ning|yong|wa|ka|bao|lao|bai|ming|hen|quan|tiao|xing|" +
        "kan|lai|chi|kua|guang|mi|an|lu|mou|cha|gong|cun|" +
        "lv|zhen|ce|kuai|chai|nong|hou|jiong|tui|nan|xiao|bian|" +
        "cu|e|ku|jun|zu|hun|su|lia|pai|biao|fei|bei|" +
        "zong|tian|dao|tan|chui|peng|kong|juan|luo|song|leng|ben|" +
        "cai|zhai|qing|ying|ruan|chun|ruo|pian|sheng|huang|duan|ou|" +
        "za|lou|sou|yuan|rong|jiang|bang|hao|shan|bin|nuo|can|" +
        "lei|zao|ao|chuang|piao|man|zun|liao|tie|seng|min|sai|" +
        "dang|xuan|tai|lan|meng|qiong|lie|kuang|zan|chen|teng|" +
        "long|rang|xiong|chong|dui|ke|tu|nei|liu|shou|ran|" +
        "gang|gua|kou|pan|qia|mei|zhun|cou|du|kai|deng|" +
        "wen|hua|yue|bie|pao|geng|shua|cuo|la|pou|tuan|" +
        "mo|keng|shao|gao|lang|weng|tao|nao|zang|suan|nian|" +
        "shuai|ang|que|zui|rou|shuang|die|rui|po|mang|tun|" +
        "fou|shun|guo|pen|ne|m|huai|pin|ha|yo|o|" +
        "shuo|huan|nou|ken|a|chuai|pa|se|nie|wai|miao|" +
        "n|cao|de|hei|ceng|hm|ca|chuo|zen|lo|nin|" +
        "kun|qun|ri|lve|zhui|hang|sao|zeng|zhuang|en|zou|" +
        "nv|nuan|niu|rao|niang|niao|nen|sun|kuan|cen|cuan|" +
        "shui|kuo|te|re|zei|den|zhua|shuan|zhuai|rua|zuan|" +
        "shai|sen|run|chua|nve|gei|neng|fiao|ei|miu|eng|nun"
    ).split('|')

    /**
     * Built during object initialisation, so the first call to either public function pays for
     * transliterating all 20992 characters.
     */
    private val charIndex = decodeIndexTable()

    /**
     * Builds the per-code-point syllable index (-1 = unknown) with the platform ICU Han-Latin
     * transliterator: tone marks are stripped and ü is written as v, as in [syllables].
     */
    private fun decodeIndexTable(): ShortArray {
        val table = ShortArray(RANGE_COUNT) { -1 }
        // The ICU transliterator is on the platform from Android 10 (API 29); below that no
        // character maps, and names sort by their raw characters.
        if (android.os.Build.VERSION.SDK_INT < 29) return table
        // Maps each syllable to its list position; a syllable listed twice would keep only its
        // last position.
        val positions = syllables.withIndex().associate { (i, s) -> s to i.toShort() }
        val toLatin = android.icu.text.Transliterator.getInstance("Han-Latin")
        for (offset in 0 until RANGE_COUNT) {
            // Every code point in the range is in the Basic Multilingual Plane, so toChars yields
            // a single char.
            val latin = toLatin.transliterate(String(Character.toChars(RANGE_START + offset)))
            // NFD splits ü into u plus the combining diaeresis U+0308, which becomes v, and the
            // letter filter then drops the remaining tone marks: ǜ gives u, U+0308, U+0300, which
            // becomes v plus U+0300, and then just v.
            val plain = java.text.Normalizer.normalize(latin, java.text.Normalizer.Form.NFD).replace("u\u0308", "v").replace("U\u0308", "v")
                .filter { it in 'a'..'z' || it in 'A'..'Z' }
                .lowercase()
            // Output that is not in the list, such as an empty or multi-syllable reading, leaves
            // the entry at -1.
            positions[plain]?.let { table[offset] = it }
        }
        return table
    }

    /** 单个字符的拼音（小写无声调）；非收录汉字返回 null */
    private fun syllableOf(ch: Char): String? {
        val offset = ch.code - RANGE_START
        // Characters outside the covered range, including ASCII, get null here.
        if (offset !in 0 until RANGE_COUNT) return null
        val index = charIndex[offset]
        return if (index >= 0) syllables[index.toInt()] else null
    }

    /** 名字的拼音串（用于排序）：汉字转拼音，其余字符小写原样保留。 */
    fun pinyinSpellOfName(name: String): String = buildString {
        // Syllables are joined with no separator, so a character mapped to li followed by A gives
        // lia.
        for (ch in name) append(syllableOf(ch) ?: ch.lowercaseChar().toString())
    }

    /** 名字首字母分组（A–Z）；首字符既非字母也非收录汉字时返回 null。 */
    fun firstLetterOrNull(name: String): String? {
        // Leading whitespace is skipped, and an empty or blank name yields null.
        val first = name.trim().firstOrNull() ?: return null
        // A Han character contributes the first letter of its syllable, so zhang gives Z; any
        // other character is uppercased as it stands.
        val letter = (syllableOf(first)?.first() ?: first).uppercaseChar()
        // Digits, punctuation and letters outside A–Z, such as É, give null.
        return if (letter in 'A'..'Z') letter.toString() else null
    }
}
