package de.telvarel.bremen

import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

@Composable fun PlayerScreen(data: JSONObject, transferLink: String?, busy: Boolean, onSend: (JSONObject) -> Unit) {
    // Without a profile nothing is drawn, not even the heading.
    val profile = data.optJSONObject("profile") ?: return
    val notice = profile.optJSONObject("notice")
    LigaHeading("Spielerprofil und Sichtbarkeit")
    // Returns before any form state is remembered, so no form exists until notices are present.
    if (notice == null) {
        Text("Die Liga bereitet die Datenschutz- und Liga-Hinweise noch vor. Bitte versuche es später erneut.")
        return
    }
    val noticeVersion = notice.optString("version")
    // The form is reset from the profile whenever a new notice version arrives.
    val name = rememberSaveable(noticeVersion) { mutableStateOf(profile.optString("name")) }
    // Until setup is complete, the stored visibility is ignored and the form starts at "private".
    val visibility = rememberSaveable(noticeVersion) { mutableStateOf(if (profile.optBoolean("setup_complete")) profile.optString("visibility") else "private") }
    val historyShared = rememberSaveable(noticeVersion) { mutableStateOf(profile.optBoolean("history_shared")) }
    // Confirmation always starts unchecked, so every new notice version must be confirmed again
    // before saving.
    val confirmed = rememberSaveable(noticeVersion) { mutableStateOf(false) }
    LigaPanel {
        Text("Sichtbarkeit", style = MaterialTheme.typography.titleMedium)
        LigaField(name.value, { name.value = it }, { Text("Spielername") })
        Text("Wer darf meinen Namen und meine Spielerstatistik sehen?")
        listOf("private" to "Nur ich und die Captains für die Spielverwaltung", "league" to "Angemeldete Liga-Teilnehmer", "public" to "Auch öffentlich auf der Website").forEach { (value, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Picking "private" also clears the history flag, because the checkbox below is
                // disabled then and could not be unchecked.
                RadioButton(visibility.value == value, onClick = {
                    visibility.value = value
                    if (value == "private") historyShared.value = false
                })
                Text(label, Modifier.weight(1f))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sharing the detailed history follows the chosen visibility, so it is only offered
            // when that is not "private".
            Checkbox(historyShared.value, onCheckedChange = { historyShared.value = it }, enabled = visibility.value != "private")
            Text("Detailansicht mit Ligaspielen und Elo-Verlauf für denselben Personenkreis freigeben", Modifier.weight(1f))
        }
        Text("Ohne Freigabe erscheinst du in allgemeinen Statistiken als Anonym. Du kannst die Auswahl später ändern.")
    }
    LigaNotices(notice)
    LigaPanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(confirmed.value, onCheckedChange = { confirmed.value = it })
            Text("Ich habe die Hinweise gelesen.", Modifier.weight(1f))
        }
        // Sends the version of the notices shown and confirmed on this screen alongside the
        // profile choices.
        Button(onClick = {
            onSend(JSONObject().put("action", "profile").put("name", name.value).put("visibility", visibility.value).put("history_shared", historyShared.value).put("notice_version", noticeVersion))
        }, enabled = !busy && confirmed.value) { Text("Speichern") }
    }
    if (profile.optBoolean("can_transfer")) {
        // Read during composition because a composition local cannot be read inside the click
        // handler.
        val context = LocalContext.current
        LigaPanel {
            Text("Teamwechsel", style = MaterialTheme.typography.titleMedium)
            Text("Teile den Teamwechsel-Link mit dem Captain deines neuen Teams. Der Link gilt 30 Minuten. Ein neuer Link ersetzt den vorherigen.")
            OutlinedButton(onClick = { onSend(JSONObject().put("action", "transfer_link")) }, enabled = !busy) { Text("Teamwechsel-Link erstellen") }
            // The share button appears only once the caller holds a link.
            transferLink?.let { link ->
                OutlinedButton(onClick = {
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), "Teamwechsel-Link teilen"))
                }, enabled = !busy) { Text("Link teilen") }
            }
        }
    }
}
