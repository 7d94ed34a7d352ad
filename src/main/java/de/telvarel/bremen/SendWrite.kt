/*
 * Passes the raw string body to write on a LigaApi for these credentials.
 */
package de.telvarel.bremen

import org.json.JSONObject

suspend fun sendWrite(current: Credentials, body: String): JSONObject {
	return LigaApi(current).write(body)
}
