/*
 * Keeps drama lists and categories in process memory, loading each from ShortDramaData on first
 * request and reusing it afterwards, while search always goes straight to the data source.
 */
package com.telravo.app.features.drama

object ShortDramaCache {
    private var all: List<DramaItem>? = null
    private var categoriesCache: List<String>? = null
    private val categoryCache = mutableMapOf<String, List<DramaItem>>()

    suspend fun all(force: Boolean = false): List<DramaItem> {
        // Unless force is true, the stored list is returned; a forced call replaces it with the
        // fresh fetch.
        if (!force) all?.let { return it }
        val fresh = ShortDramaData.allDramas()
        all = fresh
        return fresh
    }

    suspend fun categories(): List<String> {
        categoriesCache?.let { return it }
        val categories = ShortDramaData.categories()
        categoriesCache = categories
        return categories
    }

    suspend fun byCategory(name: String): List<DramaItem> =
        categoryCache[name] ?: ShortDramaData.dramasByCategory(name).also { categoryCache[name] = it }

    suspend fun search(keyword: String): List<DramaItem> = ShortDramaData.search(keyword)
}
