package de.telvarel.bremen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONObject

private val categories = listOf("normal" to "Normal", "pro" to "Profi")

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
    // These delegates write through to the caller's MutableState, so edits survive this panel
    // leaving the composition.
    var name by nameState
    var category by categoryState
    var email by emailState
    var inviteNow by inviteNowState
    var informed by informedState
    var showNotices by showNoticesState
    // The "informed" flag is always sent as true, since the button only enables while the checkbox
    // is ticked. getString throws if the notice has no "version". The email goes out only when
    // inviteNow is set; a typed address is otherwise kept in state but not sent.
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
        TextButton({ showNotices = !showNotices }) { Text(if (showNotices) "Hinweise ausblenden" else "Datenschutz und Liga-Hinweise") }
        if (showNotices) LigaNotices(notice)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(inviteNow, { inviteNow = it }, enabled = !busy)
            Text("Gleich zum Liga-Konto einladen", Modifier.weight(1f))
        }
        // Unticking hides the email field but leaves its text in emailState, so it comes back when
        // ticked again.
        if (inviteNow) {
            LigaField(
                email, { email = it }, { Text("E-Mail-Adresse") }, singleLine = true, enabled = !busy,
                keyboard = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            Text(
                "Der Link richtet das Konto für Website und App ein. Verwende die Adresse mit Einverständnis der Person.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Blank checks match the trimmed values sent, so whitespace-only input cannot be
        // submitted. A blank email blocks only while inviteNow is on.
        val canAdd = !busy && informed && name.isNotBlank() && (!inviteNow || email.isNotBlank())
        Button(
            ::add, Modifier.fillMaxWidth(), enabled = canAdd
        ) { Text(if (inviteNow) "Hinzufügen und einladen" else "Zum Kader hinzufügen") }
    }
}
