/*
 * Publishes a chosen image for a team, then reloads the team data, reporting the outcome through
 * Compose state holders that the caller owns.
 */
package de.telvarel.bremen

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun publishTeamImage(
    appContext: Context,
    uri: Uri,
    current: Credentials,
    teamId: String,
    kind: String,
    playerData: MutableState<JSONObject?>,
    noticeError: MutableState<Boolean>,
    notice: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { readAndUploadTeamImage(appContext, uri, current, teamId, kind) }
        // The reload runs only if the upload returned without throwing, so playerData is replaced
        // only after a finished upload.
        val data = withContext(Dispatchers.IO) { loadTeam(current, teamId) }
        playerData.value = data
        noticeError.value = false
        notice.value = "Das Bild wurde veröffentlicht."
    } catch (error: Exception) {
        // Any exception from reading, uploading or reloading ends here, and playerData keeps its
        // previous value.
        noticeError.value = true
        notice.value = error.message()
    } finally {
        // busy is cleared on success and failure alike.
        busy.value = false
    }
}
