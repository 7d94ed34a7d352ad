/*
 * Builds the Jetpack Compose screens where players and captains confirm league notices, manage a
 * season team and its roster, invite members, upload team images and set their own profile
 * visibility. Each screen reads a server JSONObject passed in as data. Most user actions become a
 * JSONObject with an "action" key that is handed to an onSend-style callback, while the account
 * screen only calls onDelete. Form fields live in Compose state, mostly rememberSaveable keyed by
 * team id, notice version or a formRevision counter, so a change of key starts that form afresh.
 * Small private functions read and write the MutableState holders and build requests; the advanced
 * screen opens a dialog by filling a holder and closes it by clearing the holder after sending.
 */
package de.telvarel.bremen

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairs of the category value sent to the server and the label shown to the user; both the
 * add-member Choice and the roster dropdown iterate this list.
 */
private val categories = listOf("normal" to "Normal", "pro" to "Profi")
/**
 * Header and fixed width of each roster table column; TeamScreen builds every row as name first,
 * then category, to match this order.
 */
private val rosterColumns = listOf(
    LigaTableColumn("Spieler", 116.dp, false),
    LigaTableColumn("Einstufung", 112.dp, false)
)

/**
 * Returns the object entries of a JSON array. A null array gives an empty list, and entries that
 * are not objects are dropped because optJSONObject returns null for them. For example,
 * [{"id":"a"}, 5, {"id":"b"}] yields two objects.
 */
internal fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

/**
 * Shows the notice texts and a confirmation checkbox. The send button is enabled only while the
 * box is ticked and nothing is busy, which is why the request can carry read_notice as a fixed
 * true.
 */
@Composable
fun CaptainNoticeScreen(setup: JSONObject, busy: Boolean, onSend: (JSONObject) -> Unit) {
    // Without a notice object only the waiting text is drawn, and the early return comes before
    // the remember call, so no confirmation state exists until a notice arrives.
    val notice = setup.optJSONObject("notice")
    if (notice == null) {
        Text("Die Liga bereitet die Datenschutz- und Liga-Hinweise noch vor. Bitte versuche es später erneut.")
        return
    }
    // The version is both the key of the confirmation state and the value echoed back as
    // notice_version, which tells the server which text was confirmed.
    val version = notice.optString("version")
    // The confirmation resets whenever a new notice version arrives.
    var read by rememberSaveable(version) { mutableStateOf(false) }
    LigaHeading("Datenschutz und Liga-Hinweise")
    LigaNotices(notice)
    LigaPanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = read, onCheckedChange = { read = it })
            Text("Ich habe die Datenschutz- und Liga-Hinweise gelesen.", modifier = Modifier.weight(1f))
        }
        Button(
            onClick = { onSend(JSONObject().put("action", "captain_ack").put("notice_version", notice.optString("version")).put("read_notice", true)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && read
        ) { Text("Hinweise bestaetigen") }
    }
}

/**
 * Used by the captain notice screen, the add-member panel and the player screen to show the
 * privacy text and the league rules from one notice object; optString shows a missing key as empty
 * text.
 */
@Composable
private fun LigaNotices(notice: JSONObject) {
    LigaPanel {
        Text("Datenschutz", style = MaterialTheme.typography.titleMedium)
        Text(notice.optString("privacy"))
        HorizontalDivider()
        Text("Liga-Hinweise", style = MaterialTheme.typography.titleMedium)
        Text(notice.optString("rules"))
    }
}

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
  // Without a team, only the registration form is shown, with no season teams to copy a roster
  // from. The function returns before any team state is remembered.
  val team = data.optJSONObject("team")
  if (team == null) {
    LigaHeading("Team verwalten")
    val seasons = objects(data.optJSONArray("available_seasons"))
    if (seasons.isEmpty()) {
      LigaNotice("Für dein Team ist derzeit keine Saison verfügbar.")
    }
    RegisterSeasonTeam(seasons, emptyList(), busy, onSend)
    return
  }
  // getString and getJSONObject throw when the key is missing, so this branch needs a team id in
  // the team object and a notice object in the data.
  val teamId = team.getString("id")
  val teams = objects(data.optJSONArray("teams"))
  val members = objects(data.optJSONArray("members"))
  val notice = data.getJSONObject("notice")
  // The add-member fields are keyed by team id and formRevision. Switching to another season team
  // or raising formRevision gives fresh, empty fields and unticked boxes.
  val memberName = rememberSaveable(teamId, formRevision) { mutableStateOf("") }
  val memberCategory = rememberSaveable(teamId, formRevision) { mutableStateOf("normal") }
  val informed = rememberSaveable(teamId, formRevision) { mutableStateOf(false) }
  val inviteNow = rememberSaveable(teamId, formRevision) { mutableStateOf(false) }
  val memberEmail = rememberSaveable(teamId, formRevision) { mutableStateOf("") }
  // showNotices has no keys, so whether the notices are expanded survives team switches and
  // formRevision changes.
  val showNotices = rememberSaveable { mutableStateOf(false) }
  LigaHeading(team.optString("team_name"))
  // With several season teams, the picker offers one entry per team id, labelled by its season,
  // and a pick calls onSeasonTeam with that id. With one team only its season is printed.
  if (teams.size > 1) {
    Choice("Saison:", teamId, teams.map { it.getString("id") to it.getString("season") }, onSeasonTeam)
  } else {
    Text("Saison: ${team.optString("season")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
  // Seasons that have not started yet show a hint that the registered team is not public yet.
  if (team.optString("season_status") in listOf("draft", "registration_open", "registration_closed")) {
    LigaNotice("Dein Team ist angemeldet. Die Saison wird ab dem Startdatum öffentlich sichtbar.")
  }
  // Completed seasons hide both this rename panel and the home venue panel below; the roster,
  // invitations and registration still appear.
  if (team.optString("season_status") != "completed") LigaPanel {
    Text("Teamname", style = MaterialTheme.typography.titleMedium)
        // The field is also keyed by the current team name, so once new data carries a changed
        // name the field restarts from it. An edit that would exceed 120 characters is rejected as
        // a whole; pasting 130 characters leaves the old text.
        val nameInput = rememberSaveable(teamId, team.optString("team_name")) { mutableStateOf(team.optString("team_name")) }
    LigaField(nameInput.value, { if (it.length <= 120) nameInput.value = it }, { Text("Teamname") }, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words), enabled = !busy)
    Button(onClick = { renameTeamRequest(onSend, teamId, nameInput) }, enabled = !busy && nameInput.value.isNotBlank()) { Text("Name speichern") }
  }
  if (team.has("venue_publication") && team.optString("season_status") != "completed") HomeVenue(team, busy, formRevision, onSend)
  Text("Aktueller Kader", style = MaterialTheme.typography.titleMedium)
  if (members.isEmpty()) LigaNotice("Für diese Saison sind noch keine Spieler im Team.")
  else {
        // Column index 1 gets a custom cell: a button with the category label that opens a
        // dropdown of all categories. The plain category string from the row data arrives as
        // current.
        LigaDataTable(
      rosterColumns,
      members.map { listOf(it.optString("name"), it.optString("category")) },
      mapOf(1 to { index: Int, current: String ->
        val member = members[index]
        // The open flag uses plain remember keyed by the member id, so each row has its own flag,
        // and every menu starts closed again after the activity is recreated.
        val openState = remember(member.getString("id")) { mutableStateOf(false) }; var open by openState; Box {
          TextButton({ open = true }, enabled = !busy, modifier = Modifier.semantics { contentDescription = "Einstufung für ${member.optString("name")}" }) {
            // Any category value other than "pro" is labelled Normal.
            Text(if (current == "pro") "Profi" else "Normal"); Icon(painterResource(R.drawable.ic_liga_expand), null, Modifier.size(16.dp))
          }
          // The current category is disabled, so picking it sends nothing.
          DropdownMenu(open, { open = false }) { for ((option, label) in categories) DropdownMenuItem({ Text(label) }, { memberCategoryRequest(onSend, member, option, openState) }, enabled = !busy && current != option) }
        }
      }),
    )
  }
  // The raw members array goes to the public invite panel, which draws nothing when the roster is
  // empty.
  InviteRosterMember(data.optJSONArray("members"), busy, onSend)
  // The add-member form state is owned by this screen and passed down, so it follows the teamId
  // and formRevision keys set above.
  LigaPanel { AddMember(teamId, notice, onSend, busy, memberName, memberCategory, memberEmail, inviteNow, informed, showNotices) }
  // Offers registration for further seasons, listing this screen's season teams as rosters that
  // can be copied.
  RegisterSeasonTeam(objects(data.optJSONArray("available_seasons")), teams, busy, onSend)
  LigaPanel { LigaAction("Erweiterte Funktionen", !busy, onAdvanced) }
}


private fun readMemberName(state: MutableState<String>): String {
    return state.value
}

private fun readMemberCategory(state: MutableState<String>): String {
    return state.value
}

private fun readInformed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setInformed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInviteNow(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setInviteNow(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMemberEmail(state: MutableState<String>): String {
    return state.value
}

private fun readShowNotices(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowNotices(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTeamNameInput(state: MutableState<String>): String {
    return state.value
}

// Sends a "rename_team" action carrying the trimmed name from the given text state.
private fun renameTeamRequest(onAction: (JSONObject) -> Unit, seasonTeamId: String, state: MutableState<String>) {
    val request = JSONObject().put("action", "rename_team").put("season_team_id", seasonTeamId)
    // The name is trimmed only when sent. The button checks isNotBlank, so a name of spaces alone
    // cannot be sent.
    request.put("name", readTeamNameInput(state).trim())
    onAction(request)
}

private fun readCategoryMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCategoryMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Clears the given flag, then sends a "member_category" action for the member.
private fun memberCategoryRequest(onAction: (JSONObject) -> Unit, member: JSONObject, category: String, state: MutableState<Boolean>) {
    // The menu flag is cleared before the request is handed on, so the menu is already closed when
    // onAction runs.
    setCategoryMenuOpen(state, false)
    val request = JSONObject().put("action", "member_category")
        .put("member_id", member.getString("id")).put("category", category)
    onAction(request)
}

// Panel of the team screen that adds a new member to the season squad; the form state is held by the team screen.
@Composable
private fun AddMember(
    seasonTeamId: String,
    notice: JSONObject,
    onRequest: (JSONObject) -> Unit,
    busy: Boolean,
    nameState: MutableState<String>,
    categoryState: MutableState<String>,
    emailState: MutableState<String>,
    inviteNowState: MutableState<Boolean>,
    informedState: MutableState<Boolean>,
    showNoticesState: MutableState<Boolean>,
) {
    var name by nameState
    var category by categoryState
    var email by emailState
    var inviteNow by inviteNowState
    var informed by informedState
    var showNotices by showNoticesState
    // The informed flag is sent as a fixed true because the button that calls add is enabled only
    // while that box is ticked. The e-mail is added only when inviteNow is set, so an address
    // typed and then unticked is left out.
    fun add() = onRequest(
        JSONObject().put("action", "add_member").put("season_team_id", seasonTeamId)
            .put("name", name.trim()).put("category", category).put("informed", true)
            .put("notice_version", notice.getString("version"))
            .apply { if (inviteNow) put("email", email.trim()) })
    LigaPanel {
        Text("Neues Mitglied hinzufügen", style = MaterialTheme.typography.titleMedium)
        Text("Trage die Person in den Saisonkader ein. Sie kann auch ohne Konto im Spielbericht ausgewählt werden.")
        LigaField(name, { name = it }, { Text("Öffentlicher Name") }, singleLine = true, enabled = !busy)
        Choice("Einstufung", category, categories, { category = it })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(informed, { informed = it }, enabled = !busy)
            Text("Ich habe die Person informiert und trage ihren gewünschten Spielernamen ein.", Modifier.weight(1f))
        }
        // This toggle stays usable while busy, because it only shows or hides the notice text.
        TextButton({ showNotices = !showNotices }) { Text(if (showNotices) "Hinweise ausblenden" else "Datenschutz und Liga-Hinweise") }
        if (showNotices) LigaNotices(notice)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(inviteNow, { inviteNow = it }, enabled = !busy)
            Text("Gleich zum Liga-Konto einladen", Modifier.weight(1f))
        }
        if (inviteNow) {
            LigaField(
                email, { email = it }, { Text("E-Mail-Adresse") }, singleLine = true, enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            Text(
                "Der Link richtet das Konto für Website und App ein. Verwende die Adresse mit Einverständnis der Person.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // With inviteNow off, a blank e-mail does not matter. With it on, a non-blank name and the
        // ticked informed box still need a non-blank address before the button is enabled.
        val canAdd = !busy && informed && name.isNotBlank() && (!inviteNow || email.isNotBlank())
        Button(
            ::add, Modifier.fillMaxWidth(), enabled = canAdd
        ) { Text(if (inviteNow) "Hinzufügen und einladen" else "Zum Kader hinzufügen") }
    }
}

/**
 * Returns without drawing when the data has no team. Lists roster members with a remove button
 * and, where allowed, a role button. Each button stores its target in a state holder; a non-null
 * holder shows the matching AlertDialog below, whose buttons send a request and clear the holder
 * again.
 */
@Composable
fun AdvancedTeamScreen(data: JSONObject, busy: Boolean, onSend: (JSONObject) -> Unit, onUpload: (String, String, Uri?) -> Unit) {
    val team = data.optJSONObject("team") ?: return; val teamId = team.getString("id")
    // Only the consent flag and the selected kind use rememberSaveable. The picked Uri and the
    // JSONObject targets use plain remember, so they reset when the activity is recreated.
    val members = objects(data.optJSONArray("members")); val images = data.optJSONObject("images"); val consent = rememberSaveable { mutableStateOf(false) }; val selectedKind = rememberSaveable { mutableStateOf("") }; val pickedUri = remember { mutableStateOf<Uri?>(null) }; val selectedMember = remember { mutableStateOf<JSONObject?>(null) }; val pendingRemoval = remember { mutableStateOf<Pair<String, String>?>(null) }; val roleTarget = remember { mutableStateOf<JSONObject?>(null) }
    // The GetContent launcher writes the chosen Uri into pickedUri, or null when the picker is
    // cancelled, which hides the consent and upload part of the image panel.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> pickedUri.value = uri }
    LigaHeading("Erweiterte Funktionen", "${team.optString("team_name")} \u00b7 ${team.optString("season")}")
    // Image management is hidden for completed seasons, while roster editing below stays
    // available.
    if (team.optString("season_status") != "completed") LigaPanel { TeamImagesPanel(busy, onUpload, teamId, selectedKind, consent, launcher, images, pickedUri, pendingRemoval) }
    LigaPanel {
        Text("Kader bearbeiten", style = MaterialTheme.typography.titleMedium)
        members.forEach { member ->
            Text(member.optString("name"), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(onClick = { selectedMember.value = member }, enabled = !busy) { Text("Entfernen") }
                // optInt gives 0 for a missing key, so the role button appears only when the
                // server sends can_grant as 1.
                if (member.optInt("can_grant") == 1) TextButton(onClick = { roleTarget.value = member }, enabled = !busy) { Text("Rolle ändern") }
            }
        }
    }
    // pendingRemoval holds the image id and label chosen in TeamImagesPanel. Confirming sends
    // remove_team_image for that id and clears the pair, and dismissing only clears it.
    pendingRemoval.value?.let { pair -> val (targetId, targetName) = pair; AlertDialog(onDismissRequest = { pendingRemoval.value = null }, title = { Text("$targetName entfernen?") }, text = { Text("Der Spieler wird nur aus diesem Saisonkader entfernt.") }, confirmButton = { TextButton(onClick = { removeTeamImage(onSend, teamId, targetId, pendingRemoval) }) { Text("Entfernen") } }, dismissButton = { TextButton(onClick = { pendingRemoval.value = null }) { Text("Abbrechen") } }) }
    // Confirming sends remove_member for the stored member and closes the dialog by clearing
    // selectedMember; dismissing only clears it.
    selectedMember.value?.let { member -> AlertDialog(onDismissRequest = { selectedMember.value = null }, title = { Text("Spieler entfernen?") }, text = { Text("${member.optString("name")} aus diesem Saisonkader entfernen? Captains können nicht entfernt werden, solange sie Captain-Rechte haben.") }, confirmButton = { TextButton(onClick = { removeMember(onSend, member, selectedMember) }) { Text("Entfernen") } }, dismissButton = { TextButton(onClick = { selectedMember.value = null }) { Text("Abbrechen") } }) }
    // The confirm slot sends role "captain" and the dismiss slot sends role "co_captain", both as
    // grant_captain. The Abbrechen button inside the text only clears the target.
    roleTarget.value?.let { member -> AlertDialog(onDismissRequest = { roleTarget.value = null }, title = { Text("Rolle ändern") }, text = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("Welche Rolle soll ${member.optString("name")} erhalten?"); TextButton(onClick = { roleTarget.value = null }) { Text("Abbrechen") } } }, confirmButton = { TextButton(onClick = { grantCaptain(onSend, member, roleTarget) }) { Text("Spieler + Assistent") } }, dismissButton = { TextButton(onClick = { grantCoCaptain(onSend, member, roleTarget) }) { Text("Nur Spieler") } }) }
}

/**
 * Edits how the home venue is published. Both fields are keyed by team id and formRevision and
 * start from the team's venue_publication and public_venue values.
 */
@Composable
private fun HomeVenue(team: JSONObject, busy: Boolean, formRevision:Int, onSend: (JSONObject) -> Unit) {
    val teamId = team.getString("id")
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
        // The venue field appears only for alias or public, with a label matching the choice.
        // Input that would exceed 255 characters is rejected as a whole.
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
        // For hidden, an empty venue is sent whatever was typed, so earlier text is dropped. For
        // alias or public, a non-blank venue is required and sent trimmed.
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
/**
 * Panel for inviting roster entries whose can_invite is 1; with no such entry it returns before
 * creating any state.
 */
@Composable
private fun InviteRosterMember(members: List<JSONObject>, teamId: String, formRevision:Int, busy:Boolean, onSend: (JSONObject) -> Unit) {
    val candidates = members.filter { it.optInt("can_invite") == 1 }
    if (candidates.isEmpty()) return
    // All three fields are keyed by team id and formRevision, so a new revision clears the chosen
    // member, the message and the checkbox.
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
        // Needs a chosen member. The message is optional, trimmed when sent, and input beyond 1000
        // characters is rejected while typing.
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

/**
 * Invites an existing roster member to their own account. The state is remembered before the empty
 * check, so a chosen member survives a recomposition in which the roster is briefly empty.
 */
@Composable
fun InviteRosterMember(members: JSONArray?, busy: Boolean, onSend: (JSONObject) -> Unit) {
    val roster = objects(members)
    var memberId by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var informed by rememberSaveable { mutableStateOf(false) }
    if (roster.isEmpty()) {
        return
    }
    LigaPanel(Modifier, false) {
        Text("Teammitglied einladen", style = MaterialTheme.typography.titleMedium)
        Text("Lade jemanden ein, der schon im Kader steht. Per E-Mail erhält die Person einen Link für ihr eigenes Konto auf der Liga-Website und in der App. Damit kann sie ihr Profil bearbeiten und selbst entscheiden, wer ihre Spielerstatistik sehen darf.")
        // Members with invitation_open set to 1 get " · Einladung offen" after their name.
        // Choosing a member clears the e-mail and the informed box, so input for one person never
        // carries over to another.
        Choice("Teammitglied", memberId, roster.map { it.getString("id") to (it.getString("name") + if (it.optInt("invitation_open") == 1) " · Einladung offen" else "") }) {
            memberId = it
            email = ""
            informed = false
        }
        if (memberId.isNotEmpty()) {
            LigaField(email, { email = it }, { Text("E-Mail") }, singleLine = true, enabled = !busy, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = informed, onCheckedChange = { informed = it }, enabled = !busy)
                Text("Die Person weiß von der Einladung.", modifier = Modifier.weight(1f))
            }
            // informed is sent as a fixed true because the button is enabled only while the box is
            // ticked, besides needing a non-blank e-mail and an idle state.
            Button(onClick = {
                onSend(JSONObject().put("action", "invite_member").put("member_id", memberId).put("email", email.trim()).put("informed", true))
            }, enabled = !busy && informed && email.isNotBlank()) { Text("Einladung senden") }
        }
    }
}

/**
 * Returns before creating any state when no seasons are offered. The team name starts from the
 * data's team_name, and no season is preselected.
 */
@Composable
private fun RegisterSeasonTeam(data: JSONObject, busy: Boolean, onSend: (JSONObject) -> Unit) {
    val seasons = objects(data.optJSONArray("available_seasons"))
    if (seasons.isEmpty()) return
    val previousTeams = objects(data.optJSONArray("previous_season_teams"))
    var seasonId by rememberSaveable { mutableStateOf("") }
    var previousTeamId by rememberSaveable { mutableStateOf("") }
    var teamName by rememberSaveable { mutableStateOf(data.optString("team_name")) }
    LigaPanel {
        Text("Neue Saison", style = MaterialTheme.typography.titleMedium); Text("Das Team meldet sich für die angekündigte Saison an.")
        Choice("Saison", seasonId, seasons.map { it.getString("id") to it.getString("label") }) { seasonId = it }
        LigaField(teamName, { teamName = it }, { Text("Teamname") }, enabled = !busy)
        // The previous-team choice is hidden when the data is locked or no earlier teams exist. ""
        // lets the server find the team, "__create__" asks for a new one, and any other value is
        // an earlier season team id.
        if (!data.optBoolean("locked") && previousTeams.isNotEmpty()) Choice("Vorjahresteam", previousTeamId, listOf("" to "Automatisch finden", "__create__" to "Neues Team anlegen") + previousTeams.map { it.getString("id") to it.getString("season_label") + ": " + it.getString("name") }) { previousTeamId = it }
        // Needs a chosen season and a non-blank name; the previous team id is sent as it stands,
        // "" included.
        Button(onClick = { onSend(JSONObject().put("action", "apply_team").put("season_id", seasonId).put("team_name", teamName.trim()).put("previous_season_team_id", previousTeamId)) }, enabled = !busy && seasonId.isNotEmpty() && teamName.isNotBlank()) { Text("Saison bestätigen") }
    }
}

/**
 * Shows whether the web account is set up, plus a delete button that calls onDelete directly; this
 * screen adds no confirmation step of its own.
 */
@Composable
fun AccountScreen(
    data: JSONObject,
    busy: Boolean,
    onDelete: () -> Unit
) {
    LigaHeading("Zugang verwalten")
    LigaPanel {
        Text("Website-Zugang", style = MaterialTheme.typography.titleMedium)
        if (data.optBoolean("has_web_account")) {
            Text("Dein Website-Zugang ist eingerichtet.")
        } else {
            Text("Richte deinen Website-Zugang über den Link in deiner Einladungsmail ein.")
        }
        Text("Wenn du Hilfe bei der Anmeldung oder mit einer Einladung brauchst, melde dich bei der Liga-Verwaltung.")
    }
    LigaPanel {
        Text("Profil und Zugang", style = MaterialTheme.typography.titleMedium)
        TextButton(
            enabled = !busy,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            onClick = onDelete
        ) { Text("Zugang löschen") }
    }
}
@Composable
private fun RegisterSeasonTeam(
    seasons: List<JSONObject>,
    copyOptions: List<JSONObject>,
    busy: Boolean,
    onRegister: (JSONObject) -> Unit
) {
    // The season choice is keyed by the seasons list, so when a different list arrives it restarts
    // at the first season's id, or an empty id when the list is empty.
    var seasonId by rememberSaveable(seasons) { mutableStateOf(seasons.firstOrNull()?.getString("id").orEmpty()) }
    var teamName by rememberSaveable { mutableStateOf("") }
    var copyId by rememberSaveable { mutableStateOf("") }
    LigaPanel {
        Text("Team für eine Saison anmelden", style = MaterialTheme.typography.titleMedium)
        Choice(
            "Saison", seasonId, seasons.map { it.getString("id") to it.getString("name") }
        ) { seasonId = it }
        LigaField(teamName, { teamName = it }, label = { Text("Teamname") }, singleLine = true, enabled = !busy)
        // Copy sources are labelled by their season. The "" entry means starting with a new
        // roster, and it is also the initial choice.
        if (copyOptions.isNotEmpty()) {
            Choice(
                "Kader übernehmen", copyId, listOf("" to "Mit neuem Kader beginnen") +
                    copyOptions.map { it.getString("id") to it.getString("season") }
            ) { copyId = it }
        }
        // Sends the chosen season, the trimmed name and the copy id, which is "" when no roster is
        // copied.
        Button(
            onClick = {
                onRegister(JSONObject()
                    .put("action", "register_team")
                    .put("season_id", seasonId)
                    .put("name", teamName.trim())
                    .put("copy_id", copyId)
                )
            },
            // Only a selected season that exists in the list can be registered for
            enabled = !busy && teamName.isNotBlank() && seasons.any { it.getString("id") == seasonId }
        ) { Text("Team anmelden") }
    }
}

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
    // Example: "league" to "public" clears history sharing, while "public" to "public" leaves it.
    // The new value is stored in both cases.
    if (readNoticeVisibility(visibility) != next) {
        setHistoryShared(historyShared, false)
    }
    setNoticeVisibility(visibility, next)
}

private fun readNoticeVisibility(state: MutableState<String>): String = state.value

/**
 * Draws the notice confirmation and the save button of the player profile, using form state owned
 * by PlayerScreen.
 */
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
        val noticeRead = readNoticeRead(persistedNoticeRead)
        // The callback is remembered per state holder, so the Checkbox gets the same lambda on
        // every recomposition.
        val onNoticeRead = remember(persistedNoticeRead) { { read: Boolean -> setNoticeRead(persistedNoticeRead, read) } }
        Checkbox(
            checked = noticeRead,
            onCheckedChange = onNoticeRead,
        )
        Text("Ich habe die Datenschutz- und Liga-Hinweise gelesen.", modifier = Modifier.weight(1f))
    }
    // Saving needs an idle state, the ticked notice box and a non-blank name. Visibility and
    // history sharing impose no condition.
    val enabled = !loading && readNoticeRead(persistedNoticeRead) && readName(persistedName).isNotBlank()
    // The lambda is rebuilt only when a key changes, but it reads the state holders when clicked.
    // The request therefore carries the values at click time, not those of the composition that
    // built it.
    val onClick = remember(
        onProfile,
        persistedName,
        persistedVisibility,
        persistedHistoryShared,
        noticeVersion,
    ) {
        {
            // The name is sent as typed, without trimming, and read_notice is a fixed true because
            // the button is enabled only while the box is ticked.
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

private fun setSelectedKind(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPickedUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

private fun setSelectedMember(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setPendingRemoval(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    state.value = value
}

private fun setPendingCaptain(state: MutableState<JSONObject?>, value: JSONObject?) {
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

private fun isConsentGiven(state: MutableState<Boolean>): Boolean = state.value

private fun setConsentGiven(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedKind(state: MutableState<String>): String = state.value

private fun pickedUri(state: MutableState<Uri?>): Uri? = state.value

private fun selectedMember(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun pendingRemoval(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

private fun pendingCaptain(state: MutableState<JSONObject?>): JSONObject? = state.value

// Panel content for picking, uploading and removing the team logo and banner.
@Composable
private fun ColumnScope.TeamImagesPanel(
    busy: Boolean,
    onUploadImage: (String, String, Uri) -> Unit,
    seasonTeamId: String?,
    selectedKindState: MutableState<String>,
    consentState: MutableState<Boolean>,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    teamImages: JSONObject?,
    pickedUriState: MutableState<Uri?>,
    pendingRemovalState: MutableState<Pair<String, String>?>
) {
    Text("Logo und Banner", style = MaterialTheme.typography.titleMedium)
    Text("JPEG, PNG oder WebP bis 6 MB. Das Banner wird mittig zugeschnitten.")
    // Each kind gets a pick button. A remove button appears only when the images object holds an
    // id for that kind, and it merely stores the id and label for the confirmation dialog.
    for ((kind, label) in listOf("logo" to "Logo", "banner" to "Banner")) {
        OutlinedButton(
            onClick = { startImagePick(kind, imagePicker, selectedKindState, pickedUriState, consentState) },
            enabled = !busy
        ) {
            Text("$label auswählen")
        }
        // With no images object the id is "", so no remove button is shown.
        val imageId = teamImages?.optString(kind) ?: ""
        // optString yields "null" for JSON null values
        if (imageId.isNotBlank() && imageId != "null") {
            TextButton(
                onClick = { setPendingRemoval(pendingRemovalState, imageId to label) },
                enabled = !busy
            ) {
                Text("$label entfernen")
            }
        }
    }
    // The consent and upload part appears only after a picture is chosen. Any kind other than
    // "logo" is labelled as the banner.
    if (pickedUri(pickedUriState) != null) {
        Text(if (selectedKind(selectedKindState) == "logo") "Logo ausgewählt" else "Banner ausgewählt")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = isConsentGiven(consentState),
                onCheckedChange = { setConsentGiven(consentState, it) },
                enabled = !busy
            )
            Text(
                "Ich darf dieses Bild einschließlich Logos und Marken öffentlich verwenden. Rechte erkennbarer Personen habe ich geklärt. Die Liga darf es speichern, technisch anpassen und anzeigen.",
                modifier = Modifier.weight(1f)
            )
        }
        // Upload needs the consent box ticked; picking another image clears it again in
        // startImagePick.
        Button(
            onClick = { uploadPickedImage(pickedUriState, onUploadImage, seasonTeamId, selectedKindState) },
            enabled = isConsentGiven(consentState) && !busy
        ) {
            Text("Hochladen")
        }
    }
}

// Resets the previous selection and consent before opening the image picker.
private fun startImagePick(
    kind: String,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    selectedKindState: MutableState<String>,
    pickedUriState: MutableState<Uri?>,
    consentState: MutableState<Boolean>
) {
    // The kind is set before launching, so the Uri the launcher returns is paired with it.
    // Clearing the Uri and consent first means each new image needs fresh consent.
    setSelectedKind(selectedKindState, kind)
    setPickedUri(pickedUriState, null)
    setConsentGiven(consentState, false)
    imagePicker.launch("image/*")
}

/**
 * Hands the picked Uri and the selected kind to onUploadImage, then clears pickedUri, which hides
 * the consent and upload part. A null Uri sends nothing but still clears. The id is asserted
 * non-null; AdvancedTeamScreen passes the team's id string.
 */
private fun uploadPickedImage(
    pickedUriState: MutableState<Uri?>,
    onUploadImage: (String, String, Uri) -> Unit,
    seasonTeamId: String?,
    selectedKindState: MutableState<String>
) {
    val uri = pickedUri(pickedUriState)
    if (uri != null) {
        onUploadImage(seasonTeamId!!, selectedKind(selectedKindState), uri)
    }
    setPickedUri(pickedUriState, null)
}

private fun selectMember(member: JSONObject, selectedMemberState: MutableState<JSONObject?>) {
    setSelectedMember(selectedMemberState, member)
}

private fun selectCaptainCandidate(member: JSONObject, pendingCaptainState: MutableState<JSONObject?>) {
    setPendingCaptain(pendingCaptainState, member)
}

/**
 * Sends the removal of one image of the season team, then clears the pending pair, which closes
 * the confirmation dialog.
 */
private fun removeTeamImage(
    submit: (JSONObject) -> Unit,
    seasonTeamId: String,
    imageId: String,
    pendingRemovalState: MutableState<Pair<String, String>?>
) {
    val request = JSONObject().put("action", "remove_team_image").put("season_team_id", seasonTeamId)
        .put("image_id", imageId)
    submit(request)
    setPendingRemoval(pendingRemovalState, null)
}

/**
 * Sends remove_member for the member's id, then clears the selection, which closes the removal
 * dialog.
 */
private fun removeMember(
    submit: (JSONObject) -> Unit,
    member: JSONObject,
    selectedMemberState: MutableState<JSONObject?>
) {
    val request = JSONObject().put("action", "remove_member").put("member_id", member.getString("id"))
    submit(request)
    setSelectedMember(selectedMemberState, null)
}

/**
 * Sends grant_captain with role "captain" and clears the role target, which closes the role
 * dialog.
 */
private fun grantCaptain(
    submit: (JSONObject) -> Unit,
    member: JSONObject,
    pendingCaptainState: MutableState<JSONObject?>
) {
    val request = JSONObject().put("action", "grant_captain").put("member_id", member.getString("id"))
        .put("role", "captain")
    submit(request)
    setPendingCaptain(pendingCaptainState, null)
}

/**
 * Same action as grantCaptain, but with role "co_captain"; it also clears the role target.
 */
private fun grantCoCaptain(
    submit: (JSONObject) -> Unit,
    member: JSONObject,
    pendingCaptainState: MutableState<JSONObject?>
) {
    val request = JSONObject().put("action", "grant_captain").put("member_id", member.getString("id"))
        .put("role", "co_captain")
    submit(request)
    setPendingCaptain(pendingCaptainState, null)
}

/**
 * Returns without drawing when there is no profile. Without a notice it shows only the heading and
 * a waiting text.
 */
@Composable fun PlayerScreen(data: JSONObject, transferLink: String?, busy: Boolean, onSend: (JSONObject) -> Unit) {
    val profile = data.optJSONObject("profile") ?: return
    val notice = profile.optJSONObject("notice")
    LigaHeading("Spielerprofil und Sichtbarkeit")
    if (notice == null) {
        Text("Die Liga bereitet die Datenschutz- und Liga-Hinweise noch vor. Bitte versuche es später erneut.")
        return
    }
    val noticeVersion = notice.optString("version")
    // The form is reset from the profile whenever a new notice version arrives.
    val name = rememberSaveable(noticeVersion) { mutableStateOf(profile.optString("name")) }
    // Visibility starts as "private" until the profile reports setup_complete; after that it
    // starts from the stored value.
    val visibility = rememberSaveable(noticeVersion) { mutableStateOf(if (profile.optBoolean("setup_complete")) profile.optString("visibility") else "private") }
    val historyShared = rememberSaveable(noticeVersion) { mutableStateOf(profile.optBoolean("history_shared")) }
    val confirmed = rememberSaveable(noticeVersion) { mutableStateOf(false) }
    LigaPanel {
        Text("Sichtbarkeit", style = MaterialTheme.typography.titleMedium)
        LigaField(name.value, { name.value = it }, { Text("Spielername") })
        Text("Wer darf meinen Namen und meine Spielerstatistik sehen?")
        listOf("private" to "Nur ich und die Captains für die Spielverwaltung", "league" to "Angemeldete Liga-Teilnehmer", "public" to "Auch öffentlich auf der Website").forEach { (value, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Choosing private also clears history sharing, and the checkbox below is disabled
                // while private is chosen, so sharing cannot be ticked for a private profile here.
                RadioButton(visibility.value == value, onClick = {
                    visibility.value = value
                    if (value == "private") historyShared.value = false
                })
                Text(label, Modifier.weight(1f))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(historyShared.value, onCheckedChange = { historyShared.value = it }, enabled = visibility.value != "private")
            Text("Detailansicht mit Ligaspielen und Elo-Verlauf für denselben Personenkreis freigeben", Modifier.weight(1f))
        }
        Text("Ohne Freigabe erscheinst du in allgemeinen Statistiken als Anonym. Du kannst die Auswahl später ändern.")
    }
    LigaNotices(notice)
    LigaPanel { noticePanel(busy, onSend, name, visibility, historyShared, noticeVersion, confirmed) }
    // The transfer panel appears only when can_transfer is set. The first button asks the server
    // for a new link; the share button appears once the caller passes a non-null transferLink.
    if (profile.optBoolean("can_transfer")) {
        val context = LocalContext.current
        LigaPanel {
            Text("Teamwechsel", style = MaterialTheme.typography.titleMedium)
            Text("Teile den Teamwechsel-Link mit dem Captain deines neuen Teams. Der Link gilt 30 Minuten. Ein neuer Link ersetzt den vorherigen.")
            OutlinedButton(onClick = { onSend(JSONObject().put("action", "transfer_link")) }, enabled = !busy) { Text("Teamwechsel-Link erstellen") }
            transferLink?.let { link ->
                OutlinedButton(onClick = {
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), "Teamwechsel-Link teilen"))
                }, enabled = !busy) { Text("Link teilen") }
            }
        }
    }
}
