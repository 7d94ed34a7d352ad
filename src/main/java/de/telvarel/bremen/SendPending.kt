package de.telvarel.bremen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A fresh id for each stored submission; retries send the stored payload, so the id stays the same.
 */
fun newRequestId(): String = UUID.randomUUID().toString()

/**
 * Empties the result form: one blank doubles row, no season, opponent, date, home side or pairing.
 */
internal fun clearResultForm(games: SnapshotStateList<GameRow>, vararg fields: MutableState<String>) {
    games.clear()
    games.add(GameRow())
    fields.forEach { it.value = "" }
}

/**
 * Sends the stored outbox. Accepted: the outbox is cleared, the context reloaded and the form
 * reset. Refused by the server: the outbox is kept as rejected for editing or discarding.
 * Unreachable: the outbox stays as it is, to be sent again.
 */
fun sendPending(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    games: SnapshotStateList<GameRow>,
    vault: Vault,
    credentialsState: MutableState<Credentials?>,
    screenState: MutableState<String>,
    contextState: MutableState<JSONObject?>,
    noticeErrorState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    selectedSeasonState: MutableState<String>,
    selectedOpponentState: MutableState<String>,
    playedOnState: MutableState<String>,
    homeSideState: MutableState<String>,
    selectedPairingState: MutableState<String>,
    outbox: Credentials,
) {
    val payload = outbox.pending ?: return
    busyState.value = true
    scope.launch {
        try {
            try {
                withContext(Dispatchers.IO) { sendWrite(outbox, payload) }
            } catch (e: ApiFailure) {
                val rejected = outbox.copy(pendingRejected = true)
                withContext(Dispatchers.IO) { saveRejected(vault, rejected) }
                credentialsState.value = rejected
                throw e
            }
            val cleared = outbox.copy(pending = null, pendingRejected = false)
            withContext(Dispatchers.IO) { saveCleared(vault, cleared) }
            credentialsState.value = cleared
            clearResultForm(games, selectedSeasonState, selectedOpponentState, playedOnState, homeSideState, selectedPairingState)
            screenState.value = "home"
            noticeErrorState.value = false
            noticeState.value = "Das Ergebnis wurde eingereicht. Das gegnerische Team muss es noch bestätigen."
            contextState.value = withContext(Dispatchers.IO) { loadClearedContext(cleared) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A refusal, an unreachable server (the outbox stays for a retry) or a failed reload.
            noticeErrorState.value = true
            noticeState.value = e.message()
        } finally {
            busyState.value = false
        }
    }
}
