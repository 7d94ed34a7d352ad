package de.telvarel.bremen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

private val categories = listOf("normal" to "Normal", "pro" to "Profi")
private val rosterColumns = listOf(
    LigaTableColumn("Spieler", 116.dp, false),
    LigaTableColumn("Einstufung", 112.dp, false)
)

/**
 * A null array gives an empty list, and entries that are not JSON objects are skipped.
 */
private fun JSONArray?.list(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

@Composable
fun CaptainNoticeScreen(setup: JSONObject, busy: Boolean, onSend: (JSONObject) -> Unit) {
    val notice = setup.optJSONObject("notice")
    // Without a notice, the screen shows only a waiting message and no confirmation controls, so
    // nothing can be sent.
    if (notice == null) {
        Text("Die Liga bereitet die Datenschutz- und Liga-Hinweise noch vor. Bitte versuche es später erneut.")
        return
    }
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
        // The request carries the version of the notice on screen. The button stays disabled while
        // a send is busy or until the box is ticked.
        Button(
            onClick = { onSend(JSONObject().put("action", "captain_ack").put("notice_version", notice.optString("version")).put("read_notice", true)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && read
        ) { Text("Hinweise bestaetigen") }
    }
}

@Composable
private fun LigaNotices(notice: JSONObject) {
    LigaPanel {
        Text("Datenschutz", style = MaterialTheme.typography.titleMedium)
        // optString shows a missing privacy or rules text as empty instead of throwing.
        Text(notice.optString("privacy"))
        HorizontalDivider()
        Text("Liga-Hinweise", style = MaterialTheme.typography.titleMedium)
        Text(notice.optString("rules"))
    }
}
