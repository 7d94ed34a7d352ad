/*
 * Fetches the context JSON through a LigaApi built from saved credentials.
 */
package de.telvarel.bremen

import org.json.JSONObject

fun loadContext(saved: Credentials): JSONObject = LigaApi(saved).context()

private suspend fun loadContext(api: LigaApi): JSONObject = api.context()
