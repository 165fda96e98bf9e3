/*
 * Constants for unified search: log tag, history key and limit, per-source page sizes, and
 * group-buy city code key.
 */
package com.telravo.app.features.search

private const val TAG = "UnifiedSearch"

private const val HISTORY_KEY = "unified_search_history_v1"

internal const val HISTORY_LIMIT = 10

internal const val POST_PAGE_SIZE = 20

internal const val AI_PAGE_SIZE = 15

internal const val GROUPBUY_PAGE_SIZE = 15

internal const val GOODS_PAGE_SIZE = 15

private const val GROUPBUY_CITY_CODE_KEY = "groupbuy_home_city_code"
