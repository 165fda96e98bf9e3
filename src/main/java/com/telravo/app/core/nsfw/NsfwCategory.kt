/*
 * Lists the three verdict levels a content check can assign.
 */
package com.telravo.app.core.nsfw

enum class NsfwCategory {
    SAFE, SUSPICIOUS, EXPLICIT;
}
