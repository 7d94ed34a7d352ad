/*
 * Builds a submit request from a pairing JSON object and the entered games, stores it as the
 * pending entry of the credentials, and then hands it to sendPending. The ids come from the
 * pairing object, while the play date comes from playedOnState. The UI state is switched to the
 * home screen and marked not busy before sending starts. If building or saving fails, only a
 * notice is shown and busyState is cleared.
 */
package de.telvarel.bremen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun submitPairingFromJson(
    games: SnapshotStateList<GameRow>,
    pairing: JSONObject,
    latest: Credentials,
    playedOnState: MutableState<String>,
    vault: Vault,
    credentialsState: MutableState<Credentials?>,
    screenState: MutableState<String>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    contextState: MutableState<JSONObject?>,
    noticeErrorState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    selectedSeasonState: MutableState<String>,
    selectedOpponentState: MutableState<String>,
    homeSideState: MutableState<String>,
    selectedPairingState: MutableState<String>,
) {
    try {
        val array = JSONArray()
        // Rows are serialised in list order, so an empty games list gives an empty array.
        games.forEach { array.put(it.json()) }
        // optString returns an empty string for a missing key, so an absent id is sent as ""
        // rather than throwing.
        val payload =
            JSONObject()
                .put("action", "submit")
                .put("season_id", pairing.optString("season_id"))
                .put("opponent_id", pairing.optString("opponent_id"))
                .put("competition_id", pairing.optString("competition_id"))
                .put("pairing_id", pairing.optString("pairing_id"))
                .put("played_on", playedOnState.value)
                .put("request_id", newRequestId())
                .put("games", array)
                .toString()
        // copy keeps every other credential field and resets pendingRejected, so the new entry
        // does not start out marked as rejected.
        val outbox = latest.copy(pending = payload, pendingRejected = false)
        // The submission is stored in the vault before any attempt to send it.
        withContext(Dispatchers.IO) { vault.save(outbox) }
        // Set only after the save returns, so a failed save leaves credentialsState unchanged.
        credentialsState.value = outbox
        screenState.value = "home"
        busyState.value = false
        sendPending(
            scope,
            busyState,
            games,
            vault,
            credentialsState,
            screenState,
            contextState,
            noticeErrorState,
            noticeState,
            selectedSeasonState,
            selectedOpponentState,
            playedOnState,
            homeSideState,
            selectedPairingState,
            outbox,
        )
    } catch (_: Exception) {
        // Reached on any Exception from building the payload, saving it, or a throw from
        // sendPending.
        noticeState.value = "Die Eingabe konnte nicht sicher gespeichert werden."
        busyState.value = false
    }
}
