/*
 * Home sub-sections: three singleton sections plus Category, which carries a name; the companion
 * holds their labels.
 */
package com.telravo.app.features.drama

/**
 * 首页子栏目。
 *
 * - [Recommend]：推荐。
 * - [Ranking]：精选榜。
 * - [Theater]：剧场。
 * - [Category]：按名称区分的分类。
 */
sealed interface DramaSection {
    data object Recommend : DramaSection
    data object Ranking : DramaSection
    data object Theater : DramaSection
    /**
     * As a data class, two Category values with the same name are equal.
     */
    data class Category(val name: String) : DramaSection

    companion object {
        const val LABEL_RECOMMEND = "推荐"
        const val LABEL_RANKING = "精选榜"
        const val LABEL_THEATER = "剧场"
        /**
         * LABEL_ALL has no section object of its own but is still reserved.
         */
        const val LABEL_ALL = "全部"

        /** 保留的栏目名称。 */
        val reservedLabels: Set<String> = setOf(LABEL_RECOMMEND, LABEL_RANKING, LABEL_THEATER, LABEL_ALL)
    }
}
