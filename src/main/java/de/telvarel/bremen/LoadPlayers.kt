/*
 * Returns players(true) from an existing LigaApi instance rather than building a new one.
 */
package de.telvarel.bremen

import org.json.JSONObject

private suspend fun loadPlayers(api: LigaApi): JSONObject = api.players(true)
