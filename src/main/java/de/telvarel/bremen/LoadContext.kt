package de.telvarel.bremen

import org.json.JSONObject

/**
 * Builds a new LigaApi from the given credentials on every call.
 */
fun loadContext(saved: Credentials): JSONObject = LigaApi(saved).context()
