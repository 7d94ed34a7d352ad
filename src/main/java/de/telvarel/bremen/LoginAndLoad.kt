/*
 * Logs in with the entered email and password and saves the resulting credentials to the vault. It
 * then loads the context and switches the screen to home. Any exception along the way becomes an
 * error notice, and the busy flag is cleared either way.
 */
package de.telvarel.bremen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun loginAndLoad(
    loginServer: String,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    vault: Vault,
    credentialsState: MutableState<Credentials?>,
    contextState: MutableState<JSONObject?>,
    screenState: MutableState<String>,
    noticeState: MutableState<String>,
    noticeErrorState: MutableState<Boolean>,
    busyState: MutableState<Boolean>
) {
    try {
        val server = validatedServer(loginServer)
        // Login runs with an empty token because none exists yet.
        val api = LigaApi(Credentials(server, ""))
        val token = withContext(Dispatchers.IO) { api.login(emailState.value, passwordState.value) }
        val loaded = Credentials(server, token)
        withContext(Dispatchers.IO) { vault.save(loaded) }
        credentialsState.value = loaded
        // The password is wiped only after the token is saved, so a failure before this point
        // leaves it in place for a retry.
        passwordState.value = ""
        val context = withContext(Dispatchers.IO) { LigaApi(loaded).context() }
        contextState.value = context
        screenState.value = "home"
        noticeState.value = ""
    } catch (e: Exception) {
        noticeErrorState.value = true
        noticeState.value = e.message()
    } finally {
        busyState.value = false
    }
}
