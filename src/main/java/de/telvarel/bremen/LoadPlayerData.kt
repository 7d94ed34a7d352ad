/*
 * For "team" or "team-advanced", fetches the team by seasonTeamId; any other destination gets
 * players() instead.
 */
package de.telvarel.bremen

import org.json.JSONObject

internal suspend fun loadPlayerData(destination: String, current: Credentials, seasonTeamId: String): JSONObject {
    return if (destination in listOf("team", "team-advanced")) {
        LigaApi(current).team(seasonTeamId)
    } else {
        LigaApi(current).players()
    }
}
