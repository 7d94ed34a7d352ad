/*
 * Sends the JSON body through playerWrite on a LigaApi built from the current credentials.
 */
package de.telvarel.bremen

import org.json.JSONObject

suspend fun playerWriteResult(current: Credentials, body: JSONObject): JSONObject {
	return LigaApi(current).playerWrite(body)
}
