package de.telvarel.bremen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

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
    for ((kind, label) in listOf("logo" to "Logo", "banner" to "Banner")) {
        OutlinedButton(
            onClick = { startImagePick(kind, imagePicker, selectedKindState, pickedUriState, consentState) },
            enabled = !busy
        ) {
            Text("$label auswählen")
        }
        // A null teamImages and a missing key both give an empty id, so no remove button is shown.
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
    if (pickedUri(pickedUriState) != null) {
        // Any kind other than "logo" is labelled as the banner.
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
    setSelectedKind(selectedKindState, kind)
    // Clearing the old pick and consent first means nothing from an earlier selection stays shown,
    // and every new image needs consent ticked again.
    setPickedUri(pickedUriState, null)
    setConsentGiven(consentState, false)
    imagePicker.launch("image/*")
}

private fun uploadPickedImage(
    pickedUriState: MutableState<Uri?>,
    onUploadImage: (String, String, Uri) -> Unit,
    seasonTeamId: String?,
    selectedKindState: MutableState<String>
) {
    val uri = pickedUri(pickedUriState)
    if (uri != null) {
        // seasonTeamId must be non-null whenever an image is picked, because the !! throws a
        // NullPointerException otherwise. The kind sent is the one stored by the last
        // startImagePick.
        onUploadImage(seasonTeamId!!, selectedKind(selectedKindState), uri)
    }
    // The pick is cleared even when no uri was set, so the consent row and upload button disappear
    // after every attempt.
    setPickedUri(pickedUriState, null)
}

private fun selectMember(member: JSONObject, selectedMemberState: MutableState<JSONObject?>) {
    setSelectedMember(selectedMemberState, member)
}

private fun selectCaptainCandidate(member: JSONObject, pendingCaptainState: MutableState<JSONObject?>) {
    setPendingCaptain(pendingCaptainState, member)
}

private fun removeTeamImage(
    submit: (JSONObject) -> Unit,
    seasonTeamId: String,
    imageId: String,
    pendingRemovalState: MutableState<Pair<String, String>?>
) {
    val request = JSONObject().put("action", "remove_team_image").put("season_team_id", seasonTeamId)
        .put("image_id", imageId)
    submit(request)
    // The pending removal is cleared only after submit returns.
    setPendingRemoval(pendingRemovalState, null)
}

private fun removeMember(
    submit: (JSONObject) -> Unit,
    member: JSONObject,
    selectedMemberState: MutableState<JSONObject?>
) {
    // getString throws a JSONException if the member has no "id", in which case nothing is
    // submitted and the selection stays set.
    val request = JSONObject().put("action", "remove_member").put("member_id", member.getString("id"))
    submit(request)
    setSelectedMember(selectedMemberState, null)
}

private fun grantCaptain(
    submit: (JSONObject) -> Unit,
    member: JSONObject,
    pendingCaptainState: MutableState<JSONObject?>
) {
    // Captain and co-captain share the "grant_captain" action and differ only in "role".
    val request = JSONObject().put("action", "grant_captain").put("member_id", member.getString("id"))
        .put("role", "captain")
    submit(request)
    setPendingCaptain(pendingCaptainState, null)
}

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
