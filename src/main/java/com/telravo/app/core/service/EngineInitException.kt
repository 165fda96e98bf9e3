package com.telravo.app.core.service

/** 引擎初始化失败。 */
internal class EngineInitException(message: String) : Exception(message)
