/*
 * Sends the raw body through a fresh LigaApi write and returns its JSON reply.
 */
package de.telvarel.bremen

import org.json.JSONObject

internal suspend fun decideWrite(current: Credentials, body: String): JSONObject =
    LigaApi(current).write(body)
