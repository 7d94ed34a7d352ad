/*
 * Builds a LigaApi from the given credentials and returns its context() JSON.
 */
package de.telvarel.bremen

import org.json.JSONObject

suspend fun loadClearedContext(cleared: Credentials): JSONObject {
	return LigaApi(cleared).context()
}
