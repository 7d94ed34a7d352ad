/*
 * Holds one game's two players per side and goal counts as Compose state strings, so edits trigger
 * recomposition, and converts them to and from JSON.
 */
package de.telvarel.bremen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class GameRow {
    var own1 by mutableStateOf("")
    var own2 by mutableStateOf("")
    var opp1 by mutableStateOf("")
    var opp2 by mutableStateOf("")
    var ownGoals by mutableStateOf("")
    var oppGoals by mutableStateOf("")

    /**
     * The goal keys are snake_case, unlike the property names; fromJson must read the same keys.
     */
    fun json(): JSONObject = JSONObject()
        .put("own1", own1)
        .put("own2", own2)
        .put("opp1", opp1)
        .put("opp2", opp2)
        .put("own_goals", ownGoals)
        .put("opp_goals", oppGoals)

    companion object {
        // optString turns a missing key into an empty string, matching the defaults.
        fun fromJson(json: JSONObject) = GameRow().apply {
            own1 = json.optString("own1")
            own2 = json.optString("own2")
            opp1 = json.optString("opp1")
            opp2 = json.optString("opp2")
            ownGoals = json.optString("own_goals")
            oppGoals = json.optString("opp_goals")
        }
    }
}
