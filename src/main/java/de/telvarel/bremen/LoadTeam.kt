/*
 * Fetches a team's JSON through LigaApi, either building the client from credentials or reusing a
 * given one.
 */
package de.telvarel.bremen

import org.json.JSONObject

internal suspend fun loadTeam(current: Credentials, teamId: String): JSONObject =
    LigaApi(current).team(teamId)

private suspend fun loadTeam(api: LigaApi, selected: String): JSONObject = api.team(selected)
