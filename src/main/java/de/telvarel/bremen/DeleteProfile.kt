/*
 * Builds a delete_profile request with confirm set to true and the entered password, and sends it
 * through the player write call.
 */
package de.telvarel.bremen

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun deleteProfile(current: Credentials, deletePassword: MutableState<String>): JSONObject {
    val api = LigaApi(current)
    return api.playerWrite(
        JSONObject().put("action", "delete_profile").put("confirm", true).put("password", deletePassword.value)
    )
}
