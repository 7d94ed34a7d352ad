package de.telvarel.bremen

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

// State readers and writers, and the notice panel with its submit action, used by the player screens.

private fun readName(state: MutableState<String>): String = state.value

private fun readHistoryShared(state: MutableState<Boolean>): Boolean = state.value

private fun setHistoryShared(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNoticeRead(state: MutableState<Boolean>): Boolean = state.value

private fun setNoticeRead(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Changing the visibility to a different value withdraws the history sharing.
private fun onVisibilityChanged(next: String, visibility: MutableState<String>, historyShared: MutableState<Boolean>) {
    // The comparison must run before the write; after setNoticeVisibility the values would always
    // match and sharing would never be withdrawn. Setting the same value again leaves sharing as
    // it is.
    if (readNoticeVisibility(visibility) != next) {
        setHistoryShared(historyShared, false)
    }
    setNoticeVisibility(visibility, next)
}

private fun readNoticeVisibility(state: MutableState<String>): String = state.value

@Composable
private fun ColumnScope.noticePanel(
    loading: Boolean,
    onProfile: (JSONObject) -> Unit,
    persistedName: MutableState<String>,
    persistedVisibility: MutableState<String>,
    persistedHistoryShared: MutableState<Boolean>,
    noticeVersion: String,
    persistedNoticeRead: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Reading the value here makes the row recompose when the checkbox state changes.
        val noticeRead = readNoticeRead(persistedNoticeRead)
        // Keyed on the state holder, so the checkbox gets the same callback across recompositions.
        val onNoticeRead = remember(persistedNoticeRead) { { read: Boolean -> setNoticeRead(persistedNoticeRead, read) } }
        Checkbox(
            checked = noticeRead,
            onCheckedChange = onNoticeRead,
        )
        // weight(1f) gives the text the remaining width, so a long hint wraps instead of squeezing
        // the checkbox.
        Text("Ich habe die Datenschutz- und Liga-Hinweise gelesen.", modifier = Modifier.weight(1f))
    }
    // Whitespace-only names count as blank, so saving needs a real name, a checked notice box and
    // no load in progress.
    val enabled = !loading && readNoticeRead(persistedNoticeRead) && readName(persistedName).isNotBlank()
    // Only the state holders are keys, not their values. The lambda reads the current values when
    // clicked, so it doesn't need rebuilding on every edit.
    val onClick = remember(
        onProfile,
        persistedName,
        persistedVisibility,
        persistedHistoryShared,
        noticeVersion,
    ) {
        {
            // read_notice is always sent as true. That holds only because the button stays
            // disabled until the checkbox is checked.
            onProfile(
                JSONObject()
                    .put("action", "update")
                    .put("name", readName(persistedName))
                    .put("visibility", readNoticeVisibility(persistedVisibility))
                    .put("history_shared", readHistoryShared(persistedHistoryShared))
                    .put("notice_version", noticeVersion)
                    .put("read_notice", true),
            )
        }
    }
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) { Text("Speichern") }
}

private fun setTeamName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTeamCity(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTeamLeague(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTeamNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAdvancedTeamText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAdvancedTeamImage(state: MutableState<Uri>, value: Uri) {
    state.value = value
}

private fun setAdvancedTeamData(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun setAdvancedTeamPair(state: MutableState<Pair<String, String>>, value: Pair<String, String>) {
    state.value = value
}

private fun setAdvancedTeamContact(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun setHomeVenueName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setHomeVenueCity(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInviteName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInviteEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRegisterName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRegisterLeague(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRegisterPhone(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlayerName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNoticeVisibility(state: MutableState<String>, value: String) {
    state.value = value
}
