package com.telravo.app.features.groupbuy.provider

/**
 * Login page modes; 1 is the SMS variant.
 */
private const val GB_PROVIDER_LOGIN = 0
private const val GB_PROVIDER_LOGIN_SMS = 1
