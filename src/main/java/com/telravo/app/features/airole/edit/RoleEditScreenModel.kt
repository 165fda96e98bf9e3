package com.telravo.app.features.airole.edit

/**
 * Shared constant, so every caller uses one spelling of the task name.
 */
const val AI_TASK_COMPOSE = "compose"
