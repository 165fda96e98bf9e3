package com.telravo.app.features.redpacket

/** 打开阶段：COVER=封面，LOADING=加载中 */
enum class OpenPhase { COVER, LOADING }
