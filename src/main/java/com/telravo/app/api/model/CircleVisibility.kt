/*
 * Maps circle visibility wire strings to enum constants.
 */
package com.telravo.app.api.model

enum class CircleVisibility(val value: String) {
    Public("public"),
    Friends("friends"),
    Private("private"),
    Custom("custom");

    companion object {
        /**
         * Matching is exact and case-sensitive; null or unknown input falls back to Public, so
         * from("team") returns Public.
         */
        fun from(value: String?): CircleVisibility = entries.firstOrNull { it.value == value } ?: Public
    }
}
