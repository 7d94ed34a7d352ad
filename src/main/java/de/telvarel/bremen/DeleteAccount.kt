/*
 * Deletes the signed-in account remotely, then clears the stored vault, disables result
 * notifications and resets each passed Compose state to its signed-out value, ending on the home
 * screen with a confirmation notice. Any exception skips the remaining steps and only replaces the
 * notice, while busy is cleared in every outcome.
 */
package de.telvarel.bremen

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun deleteAccount(
    appContext: Context,
    current: Credentials,
    deletePassword: MutableState<String>,
    vault: Vault,
    notificationsEnabled: MutableState<Boolean>,
    credentials: MutableState<Credentials?>,
    context: MutableState<JSONObject?>,
    playerData: MutableState<JSONObject?>,
    personalData: MutableState<JSONObject?>,
    transferLink: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    screen: MutableState<String>,
    showDelete: MutableState<Boolean>,
    guestLeagueServer: MutableState<String>,
    notice: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // Runs first, so a failed remote deletion leaves local credentials and state intact for
        // another attempt.
        withContext(Dispatchers.IO) { deleteProfile(current, deletePassword) }
        // Cleared only after the remote deletion returned without an error.
        withContext(Dispatchers.IO) { vault.clear() }
        ResultNotifications.disable(appContext)
        notificationsEnabled.value = false
        credentials.value = null
        context.value = null
        playerData.value = null
        personalData.value = null
        transferLink.value = null
        email.value = ""
        password.value = ""
        screen.value = "home"
        showDelete.value = false
        deletePassword.value = ""
        guestLeagueServer.value = ""
        notice.value = "Dein Zugang wurde gelöscht."
    } catch (error: Exception) {
        notice.value = "Die Löschung konnte nicht bestätigt werden. Bitte prüfe den Zugang erneut. ${error.message()}"
    } finally {
        busy.value = false
    }
}
