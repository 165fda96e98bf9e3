package com.telravo.app.core.ui.guest

/** 需要登录时抛出，hint 为提示文案 */
class LoginRequiredException(val hint: String) : Exception(hint)
