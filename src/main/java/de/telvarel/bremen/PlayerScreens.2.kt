package de.telvarel.bremen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Team management screen: team header, season choice, status notices, the editable
 * team name field, home venue, the roster table, invitations and the extra-functions panel.
 */
@Composable
internal fun TeamScreen(
  data: JSONObject,
  busy: Boolean,
  formRevision: Int,
  onSeasonTeam: (String) -> Unit,
  onAdvanced: () -> Unit,
  onSend: (JSONObject) -> Unit,
) {
  // Without a team only the heading, an optional notice and season registration are shown.
  val team = data.optJSONObject("team")
  if (team == null) {
    LigaHeading("Team verwalten")
    if (list(data.optJSONArray("available_seasons")).isEmpty()) {
      LigaNotice("Für dein Team ist derzeit keine Saison verfügbar.")
    }
    RegisterSeasonTeam(data, busy, onSend)
    return
  }
  val teamId = team.getString("id")
  val teams = list(data.optJSONArray("teams"))
  val members = list(data.optJSONArray("members"))
  // With a team present, "notice" and "id" are required; getJSONObject and getString throw if they
  // are missing.
  val notice = data.getJSONObject("notice")
  // Keyed on team and form revision, so switching season team or bumping formRevision resets these
  // drafts to their defaults.
  val teamName = rememberSaveable(teamId, formRevision) { mutableStateOf("") }
  val category = rememberSaveable(teamId, formRevision) { mutableStateOf("normal") }
  val memberError = rememberSaveable(teamId, formRevision) { mutableStateOf(false) }
  val trainError = rememberSaveable(teamId, formRevision) { mutableStateOf(false) }
  val trainNotes = rememberSaveable(teamId, formRevision) { mutableStateOf("") }
  // Not keyed, so this flag survives team switches and form revisions.
  val resetConfirmed = rememberSaveable { mutableStateOf(false) }
  LigaHeading(team.optString("team_name"))
  if (teams.size > 1) {
    Choice("Saison:", teamId, teams.map { it.getString("id") to it.getString("season") }, onSeasonTeam)
  } else {
    Text("Saison: ${team.optString("season")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
  if (team.optString("season_status") in listOf("draft", "registration_open", "registration_closed")) {
    LigaNotice("Dein Team ist angemeldet. Die Saison wird ab dem Startdatum öffentlich sichtbar.")
  }
  if (team.optString("season_status") != "completed") LigaPanel {
    Text("Teamname", style = MaterialTheme.typography.titleMedium)
        // Keyed on the stored name, so a changed server name re-seeds the field and drops local
        // edits.
        val nameInput = rememberSaveable(teamId, team.optString("team_name")) { mutableStateOf(team.optString("team_name")) }
    // An edit that would exceed 120 characters is rejected whole, not truncated.
    LigaField(nameInput.value, { if (it.length <= 120) nameInput.value = it }, { Text("Teamname") }, capitalizeWords = true, enabled = !busy)
    Button(onClick = { onSend(JSONObject().put("team_id", teamId).put("team_name", nameInput.value)) }, enabled = !busy && nameInput.value.isNotBlank()) { Text("Name speichern") }
  }
  if (team.has("venue_publication") && team.optString("season_status") != "completed") HomeVenue(team, busy, formRevision, onSend)
  Text("Aktueller Kader", style = MaterialTheme.typography.titleMedium)
  if (members.isEmpty()) LigaNotice("Für diese Saison sind noch keine Spieler im Team.")
  else {
        LigaDataTable(
      rosterColumns,
      members.map { listOf(it.optString("name"), it.optString("category")) },
      mapOf(1 to { index: Int, current: String ->
        val member = members[index]
        // Menu state is keyed by member id, so it follows the member rather than the row position.
        var open by remember(member.getString("id")) { mutableStateOf(false) }; Box {
          TextButton({ open = true }, enabled = !busy, modifier = Modifier.semantics { contentDescription = "Einstufung für ${member.optString("name")}" }) {
            // Any value other than "pro" shows as Normal.
            Text(if (current == "pro") "Profi" else "Normal"); Icon(painterResource(R.drawable.ic_liga_expand), null, Modifier.size(16.dp))
          }
          // The current category is disabled, so picking it sends nothing; the request names the
          // member, not its id.
          DropdownMenu(open, { open = false }) { for ((option, label) in categories) DropdownMenuItem({ Text(label) }, { onSend(JSONObject().put("member_name", member.optString("name")).put("category", option)); open = false }, enabled = !busy && current != option) }
        }
      }),
    )
  }
  InviteRosterMember(members, teamId, formRevision, busy, onSend)
  LigaPanel { teamPanelContent(teamName, busy, category, resetConfirmed, notice, trainNotes, teamId, trainError, onSend, memberError) }
  RegisterSeasonTeam(data, busy, onSend)
  LigaPanel { LigaAction("Erweiterte Funktionen", !busy, onAdvanced) }
}

/**
 * Pairs of the value sent and its label.
 */
private val categories = listOf("normal" to "Normal", "pro" to "Profi")
private val rosterColumns = listOf(LigaTableColumn("Spieler", 116.dp, false), LigaTableColumn("Einstufung", 112.dp, false))
