/*
 * Two ranking kinds; declaration order fixes their ordinal values, HOT 0 and NEW 1.
 */
package com.telravo.app.features.drama

enum class DramaRankingType { HOT, NEW }
