/*
 * Fetches the current user through MineApi.getInfo as a LocalUser.
 */
package com.telravo.app.core.service

import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser

private suspend fun confirmBusinessTokenInvalid(): LocalUser = MineApi.getInfo()
