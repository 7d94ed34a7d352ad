/*
 * Fetches the context JSON through a new LigaApi built from previously saved credentials.
 */
package de.telvarel.bremen

import org.json.JSONObject

internal suspend fun loadSavedContext(saved: Credentials): JSONObject = LigaApi(saved).context()
