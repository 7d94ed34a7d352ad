/*
 * Loads the context JSON through a new LigaApi built from the given credentials.
 */
package de.telvarel.bremen

import org.json.JSONObject

internal suspend fun fetchContext(current: Credentials): JSONObject =
    LigaApi(current).context()
