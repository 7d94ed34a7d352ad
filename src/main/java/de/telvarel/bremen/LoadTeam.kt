package de.telvarel.bremen

import org.json.JSONObject

/**
 * Fetched again after an upload so playerData reflects the server state.
 */
internal suspend fun loadTeam(current: Credentials, teamId: String): JSONObject =
    LigaApi(current).team(teamId)
