package de.telvarel.bremen

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun teamScreenLambda2(state: MutableState<String>): String {
    return state.value
}

private fun teamScreenLambda5(state: MutableState<String>): String {
    return state.value
}

private fun teamScreenLambda8(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun teamScreenLambda9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun teamScreenLambda11(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun teamScreenLambda12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun teamScreenLambda14(state: MutableState<String>): String {
    return state.value
}

private fun teamScreenLambda17(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun teamScreenLambda18(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun teamScreenLambda21(state: MutableState<String>): String {
    return state.value
}

// Sends a "rename_team" action carrying the trimmed name from the given text state.
private fun renameTeamRequest(onAction: (JSONObject) -> Unit, seasonTeamId: String, state: MutableState<String>): Unit {
    try {
        // put returns this same object, so request and namedRequest are one instance.
        val request = JSONObject().put("action", "rename_team").put("season_team_id", seasonTeamId)
        val newName = teamScreenLambda21(state)
        // The name is read at send time and trimmed, so "  Kickers " is sent as "Kickers". An
        // all-blank name goes out as an empty string.
        val namedRequest = request.put("name", newName.trim().toString())
        onAction(namedRequest)
        return Unit
    } catch (undeclared: Throwable) {
        throw rethrow(undeclared)
    }
}

private fun teamScreenLambda25_1(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun teamScreenLambda25_2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Clears the given flag, then sends a "member_category" action for the member.
private fun memberCategoryRequest(onAction: (JSONObject) -> Unit, member: JSONObject, category: String, state: MutableState<Boolean>): Unit {
    try {
        // The flag is cleared first, so it stays false even if reading the member's "id" below
        // throws and no action is sent.
        teamScreenLambda25_2(state, false)
        val request = JSONObject().put("action", "member_category")
            .put("member_id", member.getString("id")).put("category", category)
        onAction(request)
        return Unit
    } catch (undeclared: Throwable) {
        throw rethrow(undeclared)
    }
}
