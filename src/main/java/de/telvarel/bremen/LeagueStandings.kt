/*
 * Builds a fresh LigaApi per call and returns its standings for the season.
 */
package de.telvarel.bremen

import org.json.JSONObject

suspend fun leagueStandings(credentials: Credentials, selectedSeason: String?): JSONObject {
    return LigaApi(credentials).standings(selectedSeason)
}
