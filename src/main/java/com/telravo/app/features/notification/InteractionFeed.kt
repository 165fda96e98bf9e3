package com.telravo.app.features.notification

/**
 * Being const, this value is inlined into each caller at compile time.
 */
const val SOURCE_AI_ROLE = "ai_role"
