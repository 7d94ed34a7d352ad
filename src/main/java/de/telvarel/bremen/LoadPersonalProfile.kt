/*
 * Requests players(true) from a LigaApi built from the given credentials and returns its JSON.
 */
package de.telvarel.bremen

import org.json.JSONObject

internal suspend fun loadPersonalProfile(current: Credentials): JSONObject = LigaApi(current).players(true)
