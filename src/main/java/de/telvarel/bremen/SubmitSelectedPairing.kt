/*
 * Builds a submit request from the selected season, opponent, date and home side plus the entered
 * games. It saves that request as the pending entry of the credentials, then passes it to
 * sendPending. Unlike submitPairingFromJson, the ids come from UI state, and home_side is sent in
 * place of competition_id and pairing_id. The screen switches to home and busy is cleared before
 * sending starts. A failure only sets a notice and clears busyState.
 */
package de.telvarel.bremen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun submitSelectedPairing(
    games: SnapshotStateList<GameRow>,
    effectiveHomeSide: String,
    latest: Credentials,
    selectedSeasonState: MutableState<String>,
    selectedOpponentState: MutableState<String>,
    playedOnState: MutableState<String>,
    vault: Vault,
    credentialsState: MutableState<Credentials?>,
    screenState: MutableState<String>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    contextState: MutableState<JSONObject?>,
    noticeErrorState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    homeSideState: MutableState<String>,
    selectedPairingState: MutableState<String>,
) {
    try {
        val array = JSONArray()
        games.forEach { array.put(it.json()) }
        val payload =
            JSONObject()
                .put("action", "submit")
                .put("season_id", selectedSeasonState.value)
                .put("opponent_id", selectedOpponentState.value)
                .put("played_on", playedOnState.value)
                .put("home_side", effectiveHomeSide)
                .put("request_id", newRequestId())
                .put("games", array)
                .toString()
        // Resetting pendingRejected means a previously rejected entry is replaced by a fresh,
        // unrejected one.
        val outbox = latest.copy(pending = payload, pendingRejected = false)
        // The submission is stored in the vault before any attempt to send it.
        withContext(Dispatchers.IO) { vault.save(outbox) }
        // Assigned after the IO save completes, so the screen change follows a successful save
        // only.
        credentialsState.value = outbox
        screenState.value = "home"
        busyState.value = false
        // busyState is already false here, so sendPending starts from a non-busy state.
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
        noticeState.value = "Die Eingabe konnte nicht sicher gespeichert werden."
        busyState.value = false
    }
}
