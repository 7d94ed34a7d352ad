package de.telvarel.bremen

import org.json.JSONObject

/**
 * Uses the caller's api instance instead of building one from credentials.
 */
private suspend fun loadContext(api: LigaApi): JSONObject = api.context()
