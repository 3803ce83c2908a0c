/*
 * Looks up a stored user by UUID. On a match it records that user as active and refreshes the POS
 * token before returning the user; otherwise it returns null and changes nothing.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.LoginUser
import io.weldaria.terminalsdk.data.usecases.RefreshPosTokenUseCase
import io.weldaria.terminalsdk.utils.LoggerEnabler
import timber.log.Timber

internal suspend fun TerminalSDK.findUserByUUID(uuid: String): LoginUser? {
    // If UUIDs repeat, find returns the first match in list order.
    val userObject = terminalSharedPreferences.getUserList()
        .find { it.user.userUUID == uuid }
    
    return userObject?.user?.also { user ->
        terminalSharedPreferences.setActiveUserUUID(user.userUUID)
        if (LoggerEnabler.enableLogs) Timber.d("I found the user: ${user.name} with uuid: ${user.userUUID}")

        RefreshPosTokenUseCase(serverSwitcher, terminalSharedPreferences)()
    } ?: run {
        if (LoggerEnabler.enableLogs) Timber.d("I did not find the user")
        null
    }
}
