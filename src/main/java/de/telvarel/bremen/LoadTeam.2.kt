package de.telvarel.bremen

import org.json.JSONObject

/**
 * selected is passed unchanged to team and serves as the team id.
 */
private suspend fun loadTeam(api: LigaApi, selected: String): JSONObject = api.team(selected)
