package de.telvarel.bremen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun InviteRosterMember(members: JSONArray?, busy: Boolean, onSend: (JSONObject) -> Unit) {
    val roster = list(members)
    var memberId by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var informed by rememberSaveable { mutableStateOf(false) }
    // State is declared before this check, so typed values survive while the roster is briefly
    // empty.
    if (roster.isEmpty()) {
        return
    }
    LigaPanel(null, false) {
        Text("Teammitglied einladen", style = MaterialTheme.typography.titleMedium)
        Text("Lade jemanden ein, der schon im Kader steht. Per E-Mail erhält die Person einen Link für ihr eigenes Konto auf der Liga-Website und in der App. Damit kann sie ihr Profil bearbeiten und selbst entscheiden, wer ihre Spielerstatistik sehen darf.")
        // Picking a member clears the email and the checkbox, so a confirmation given for one
        // person never carries over to another.
        Choice("Teammitglied", memberId, roster.map { it.getString("id") to (it.getString("name") + if (it.optInt("invitation_open") == 1) " · Einladung offen" else "") }) {
            memberId = it
            email = ""
            informed = false
        }
        if (memberId.isNotEmpty()) {
            LigaField(email, { email = it }, { Text("E-Mail") }, singleLine = true, enabled = !busy, keyboard = KeyboardOptions(keyboardType = KeyboardType.Email))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = informed, onCheckedChange = { informed = it }, enabled = !busy)
                Text("Die Person weiß von der Einladung.", modifier = Modifier.weight(1f))
            }
            // Sending "informed" as true matches the UI, because the button is enabled only once
            // the checkbox is ticked and the email is not blank.
            Button(onClick = {
                onSend(JSONObject().put("action", "invite_member").put("member_id", memberId).put("email", email.trim()).put("informed", true))
            }, enabled = !busy && informed && email.isNotBlank()) { Text("Einladung senden") }
        }
    }
}

@Composable
private fun RegisterSeasonTeam(data: JSONObject, busy: Boolean, onSend: (JSONObject) -> Unit) {
    val seasons = list(data.optJSONArray("available_seasons"))
    if (seasons.isEmpty()) return
    val previousTeams = list(data.optJSONArray("previous_season_teams"))
    var seasonId by rememberSaveable { mutableStateOf("") }
    var previousTeamId by rememberSaveable { mutableStateOf("") }
    // Prefilled from the current team name, or empty when absent. Later edits are kept across
    // recomposition.
    var teamName by rememberSaveable { mutableStateOf(data.optString("team_name")) }
    LigaPanel {
        Text("Neue Saison", style = MaterialTheme.typography.titleMedium); Text("Das Team meldet sich für die angekündigte Saison an.")
        Choice("Saison", seasonId, seasons.map { it.getString("id") to it.getString("label") }) { seasonId = it }
        LigaField(teamName, { teamName = it }, { Text("Teamname") }, enabled = !busy)
        // When locked or without previous teams this choice is hidden and the id stays empty,
        // meaning "Automatisch finden". "__create__" requests a new team instead.
        if (!data.optBoolean("locked") && previousTeams.isNotEmpty()) Choice("Vorjahresteam", previousTeamId, listOf("" to "Automatisch finden", "__create__" to "Neues Team anlegen") + previousTeams.map { it.getString("id") to it.getString("season_label") + ": " + it.getString("name") }) { previousTeamId = it }
        Button(onClick = { onSend(JSONObject().put("action", "apply_team").put("season_id", seasonId).put("team_name", teamName.trim()).put("previous_season_team_id", previousTeamId)) }, enabled = !busy && seasonId.isNotEmpty() && teamName.isNotBlank()) { Text("Saison bestätigen") }
    }
}
