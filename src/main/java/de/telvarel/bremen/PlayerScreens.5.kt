package de.telvarel.bremen

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import org.json.JSONObject

@Composable
fun AdvancedTeamScreen(data: JSONObject, busy: Boolean, onSend: (JSONObject) -> Unit, onUpload: (String, String, Uri?) -> Unit) {
    // With no "team" object the screen renders nothing. A team without "id" makes getString throw.
    val team = data.optJSONObject("team") ?: return; val teamId = team.getString("id")
    // Only the picker flag and team name use rememberSaveable. The picked Uri and the JSONObject
    // targets use plain remember, so they reset when the activity is recreated.
    val members = list(data.optJSONArray("members")); val images = data.optJSONObject("images"); val showPicker = rememberSaveable { mutableStateOf(false) }; val teamName = rememberSaveable { mutableStateOf("") }; val pickedUri = remember { mutableStateOf<Uri?>(null) }; val selectedMember = remember { mutableStateOf<JSONObject?>(null) }; val pendingRemoval = remember { mutableStateOf<Pair<String, String>?>(null) }; val roleTarget = remember { mutableStateOf<JSONObject?>(null) }
    // GetContent gives null when the user cancels, which clears any earlier pick.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> pickedUri.value = uri }
    LigaHeading("Erweiterte Funktionen", "${team.optString("team_name")} \u00b7 ${team.optString("season")}")
    // Only "completed" hides the crest section; a missing season_status reads as empty and still
    // shows it.
    if (team.optString("season_status") != "completed") LigaPanel { CrestManagerSection(busy, onUpload, teamId, teamName, showPicker, launcher, images, pickedUri, pendingRemoval) }
    LigaPanel {
        Text("Kader bearbeiten", style = MaterialTheme.typography.titleMedium)
        members.forEach { member ->
            Text(member.optString("name"), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(onClick = { selectedMember.value = member }, enabled = !busy) { Text("Entfernen") }
                // optInt gives 0 for a missing "can_grant", so the role button appears only for an
                // explicit 1.
                if (member.optInt("can_grant") == 1) TextButton(onClick = { roleTarget.value = member }, enabled = !busy) { Text("Rolle ändern") }
            }
        }
    }
    // Each dialog is shown while its state is non-null, and dismissing it resets that state to
    // null.
    pendingRemoval.value?.let { pair -> val (targetId, targetName) = pair; AlertDialog(onDismissRequest = { pendingRemoval.value = null }, title = { Text("$targetName entfernen?") }, text = { Text("Der Spieler wird nur aus diesem Saisonkader entfernt.") }, confirmButton = { TextButton(onClick = { teamId.removeMember(onSend, targetId, pendingRemoval) }) { Text("Entfernen") } }, dismissButton = { TextButton(onClick = { pendingRemoval.value = null }) { Text("Abbrechen") } }) }
    selectedMember.value?.let { member -> AlertDialog(onDismissRequest = { selectedMember.value = null }, title = { Text("Spieler entfernen?") }, text = { Text("${member.optString("name")} aus diesem Saisonkader entfernen? Captains können nicht entfernt werden, solange sie Captain-Rechte haben.") }, confirmButton = { TextButton(onClick = { member.sendMemberRemoval(onSend, selectedMember) }) { Text("Entfernen") } }, dismissButton = { TextButton(onClick = { selectedMember.value = null }) { Text("Abbrechen") } }) }
    // Both button slots hold a role choice, so Abbrechen sits inside the text column.
    roleTarget.value?.let { member -> AlertDialog(onDismissRequest = { roleTarget.value = null }, title = { Text("Rolle ändern") }, text = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("Welche Rolle soll ${member.optString("name")} erhalten?"); TextButton(onClick = { roleTarget.value = null }) { Text("Abbrechen") } } }, confirmButton = { TextButton(onClick = { member.changeRoleFirst(onSend, roleTarget) }) { Text("Spieler + Assistent") } }, dismissButton = { TextButton(onClick = { member.changeRoleSecond(onSend, roleTarget) }) { Text("Nur Spieler") } }) }
}
