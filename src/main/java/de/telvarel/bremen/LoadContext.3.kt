package de.telvarel.bremen

import org.json.JSONObject

/**
 * Builds a new LigaApi from the given credentials on every call.
 */
suspend fun loadContext(current: Credentials): JSONObject {
	return LigaApi(current).context()
}
