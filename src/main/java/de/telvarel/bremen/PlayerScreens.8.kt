package de.telvarel.bremen

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import org.json.JSONObject

@Composable
fun AccountScreen(
    data: JSONObject,
    busy: Boolean,
    onDelete: () -> Unit
) {
    LigaHeading("Zugang verwalten")
    LigaPanel {
        Text("Website-Zugang", style = MaterialTheme.typography.titleMedium)
        // optBoolean yields false when the key is missing or not a boolean, so the setup hint
        // shows then.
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
    // Keyed on seasons, so a new season list resets the choice to its first id. An empty list
    // gives "", which matches no season and keeps the button disabled.
    var seasonId by rememberSaveable(seasons) { mutableStateOf(seasons.firstOrNull()?.getString("id").orEmpty()) }
    var teamName by rememberSaveable { mutableStateOf("") }
    // An empty id is the "Mit neuem Kader beginnen" entry below, so it is also what gets sent when
    // no roster can be copied.
    var copyId by rememberSaveable { mutableStateOf("") }
    LigaPanel {
        Text("Team für eine Saison anmelden", style = MaterialTheme.typography.titleMedium)
        Choice(
            "Saison", seasonId, seasons.map { it.getString("id") to it.getString("name") }
        ) { seasonId = it }
        LigaField(teamName, { teamName = it }, label = { Text("Teamname") }, singleLine = true, enabled = !busy)
        if (copyOptions.isNotEmpty()) {
            Choice(
                "Kader übernehmen", copyId, listOf("" to "Mit neuem Kader beginnen") +
                    copyOptions.map { it.getString("id") to it.getString("season") }
            ) { copyId = it }
        }
        // The name is trimmed only in the payload; isNotBlank already rejects whitespace-only
        // input.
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
