package de.telvarel.bremen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The season team of the current season, the first one the context lists.
 */
internal fun ownSeasonTeamId(context: JSONObject?): String? =
    context?.optJSONArray("seasons")?.optJSONObject(0)?.optString("own_id")?.takeIf { it.isNotEmpty() }

/**
 * Runs a request with the current session, busy meanwhile; a failure shows as an error notice.
 */
internal fun launchWithSession(
    scope: CoroutineScope,
    credentials: MutableState<Credentials?>,
    busy: MutableState<Boolean>,
    noticeError: MutableState<Boolean>,
    notice: MutableState<String>,
    block: suspend (Credentials) -> Unit,
) {
    val current = credentials.value ?: return
    busy.value = true
    scope.launch {
        try {
            block(current)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            noticeError.value = true
            notice.value = e.message()
        } finally {
            busy.value = false
        }
    }
}

/**
 * The one sender for the team and player screens. On success the open screen's data is loaded
 * again; busy is cleared on every path.
 */
internal fun playerAction(
    scope: CoroutineScope,
    credentials: MutableState<Credentials?>,
    busy: MutableState<Boolean>,
    transferLink: MutableState<String?>,
    notice: MutableState<String>,
    noticeError: MutableState<Boolean>,
    teamFormRevision: MutableIntState,
    screen: MutableState<String>,
    playerData: MutableState<JSONObject?>,
    personalData: MutableState<JSONObject?>,
    context: MutableState<JSONObject?>,
    json: JSONObject,
) {
    launchWithSession(scope, credentials, busy, noticeError, notice) { current ->
        val response = withContext(Dispatchers.IO) { playerWriteResult(current, json) }
        val transfer = json.optString("action") == "transfer_link"
        if (transfer) transferLink.value = response.getString("link")
        teamFormRevision.intValue++
        noticeError.value = false
        notice.value = if (transfer) "Der Teamwechsel-Link wurde erstellt." else "Die Änderung wurde gespeichert."
        val destination = screen.value
        if (destination == "team" || destination == "team-advanced") {
            val teamId = playerData.value?.optJSONObject("team")?.optString("id") ?: ownSeasonTeamId(context.value)
            if (teamId != null) {
                playerData.value = withContext(Dispatchers.IO) { loadPlayerData(destination, current, teamId) }
            }
            // Team names, images and seasons also show on the overview.
            context.value = withContext(Dispatchers.IO) { loadContext(current) }
        } else {
            personalData.value = withContext(Dispatchers.IO) { loadPersonalProfile(current) }
        }
    }
}
