package de.telvarel.bremen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import org.json.JSONObject

@Composable
private fun HomeVenue(team: JSONObject, busy: Boolean, formRevision:Int, onSend: (JSONObject) -> Unit) {
    val teamId = team.getString("id")
    // Keyed on team id and form revision, so switching team or bumping the revision drops the
    // draft and reloads the stored values. A missing key starts as an empty string.
    val publication = rememberSaveable(teamId, formRevision) { mutableStateOf(team.optString("venue_publication")) }
    val publicVenue = rememberSaveable(teamId, formRevision) { mutableStateOf(team.optString("public_venue")) }
    LigaPanel {
        Text(
            "Heimspielort",
            style = MaterialTheme.typography.titleMedium
        )
        Text("Die Angabe erscheint während der Saison öffentlich im Teamprofil. Privatadressen bitte direkt mit dem gegnerischen Team absprechen.")
        Choice(
            "Öffentliche Anzeige",
            publication.value,
            listOf(
                "hidden" to "Keinen Heimspielort veröffentlichen",
                "alias" to "Nur einen Spitznamen veröffentlichen",
                "public" to "Öffentlichen Spielort veröffentlichen"
            ),
            onValue = { publication.value = it }
        )
        // Only hides the field. The typed venue stays in state, so switching back from "hidden"
        // shows it again.
        if (publication.value != "hidden") {
            val label =
                if (publication.value == "alias") "Spitzname des Spielorts" else "Name und ggf. Anschrift des öffentlichen Spielorts"
            LigaField(
                publicVenue.value,
                { if (it.length <= 255) publicVenue.value = it },
                label = { Text(label) },
                singleLine = true,
                enabled = !busy
            )
        }
        // "hidden" always sends an empty venue, whatever text is still in the field. Otherwise the
        // trimmed text is sent, and saving stays disabled while it is blank.
        Button(
            onClick = {
                onSend(
                    JSONObject().put("action", "home_venue").put("season_team_id", teamId)
                        .put("venue_publication", publication.value)
                        .put(
                            "public_venue",
                            if (publication.value == "hidden") "" else publicVenue.value.trim()
                        )
                )
            },
            enabled = !busy && (publication.value == "hidden" || publicVenue.value.isNotBlank())
        ) { Text("Heimspielort speichern") }
    }
}
@Composable
private fun InviteRosterMember(members: List<JSONObject>, teamId: String, formRevision:Int, busy:Boolean, onSend: (JSONObject) -> Unit) {
    // optInt yields 0 for a missing flag, so such members are not offered.
    val candidates = members.filter { it.optInt("can_invite") == 1 }
    // With no candidates the whole panel is skipped.
    if (candidates.isEmpty()) return
    // An empty id means no member is chosen yet, which keeps the send button disabled.
    val rosterMemberId = rememberSaveable(teamId, formRevision) { mutableStateOf("") }
    val message = rememberSaveable(teamId, formRevision) { mutableStateOf("") }
    val acceptInvitation = rememberSaveable(teamId, formRevision) { mutableStateOf(false) }
    LigaPanel {
        Text(
            "Vereinsmitglied einladen",
            style = MaterialTheme.typography.titleMedium
        )
        Text("Eine Einladung kann ausschließlich neue, sonst ausgetretene Vereinsmitglieder betreffen.")
        Choice(
            "Mitglied",
            rosterMemberId.value,
            candidates.map { it.getString("roster_member_id") to it.getString("display_name") }
        ) { rosterMemberId.value = it }
        OutlinedTextField(
            message.value,
            { if (it.length <= 1000) message.value = it },
            label = { Text("Nachricht (optional)") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth()
        )
        LigaCheckbox(
            acceptInvitation.value,
            { acceptInvitation.value = it },
            "Den Vereinsbeitritt mit Antritt der Saison unmittelbar auslösen"
        )
        Button(
            onClick = {
                onSend(
                    JSONObject().put("action", "invite_roster_member")
                        .put("roster_member_id", rosterMemberId.value)
                        .put("message", message.value.trim())
                        .put("accept_invitation", acceptInvitation.value)
                )
            },
            enabled = !busy && rosterMemberId.value.isNotBlank()
        ) { Text("Einladung senden") }
    }
}
