/*
 * Wraps a JSON HTTP API under the configured server's api/v1 path, and every public method goes
 * through the private request helper. Each public method builds a path and optional body, calls
 * request, then checks the shape of the returned JSON and throws IOException when required fields
 * or identifiers are missing or malformed. Callers therefore only get objects that passed those
 * checks. request turns any non-2xx status into ApiFailure carrying the status and a message. The
 * bearer token from credentials is sent on authenticated calls, and login fetches a token without
 * sending one.
 */
package de.telvarel.bremen

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state besides credentials; each call opens and disconnects its own connection.
 */
class LigaApi(private val credentials: Credentials) {
    /**
     * Returns Unit, so nested calls inside a check lambda act as assertions that throw, not as
     * boolean results. It throws at the first element that is not a JSON object or fails check,
     * and an empty array passes.
     */
    private fun JSONArray.checkedObjects(check: (JSONObject) -> Boolean) {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: throw IOException("Ungültige Serverantwort.")
            if (!check(item)) throw IOException("Ungültige Serverantwort.")
        }
    }

    /**
     * Accepts positive decimal integers of 1 to 19 digits without a leading zero: "42" passes,
     * while "042", "0", "-1" and "" fail. Because "" fails, an id read with optString from a
     * missing key is rejected too.
     */
    private fun validId(value: String) = Regex("[1-9][0-9]{0,18}").matches(value)

    private fun request(
        path: String,
        method: String,
        body: String? = null,
        authenticated: Boolean = true,
        binaryBody: ByteArray? = null,
        contentType: String? = null,
    ): JSONObject {
        // The path is appended as given; the public methods only add query parameters built from
        // ids already checked with validId.
        val url = URL(validatedServer(credentials.server) + "api/v1/$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            // Without following redirects, a 3xx response counts as a non-2xx status below and is
            // raised as ApiFailure.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            if (authenticated) {
                connection.setRequestProperty(
                    "Authorization",
                    "Bearer ${credentials.token}"
                )
            }
            // When both bodies are given, binaryBody is written and body ignored. If binaryBody is
            // null, body must be non-null here, so the !! cannot fail. The content type defaults
            // to UTF-8 JSON.
            if (body != null || binaryBody != null) {
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    contentType ?: "application/json; charset=utf-8"
                )
                connection.outputStream.use { request ->
                    request.write(binaryBody ?: body!!.toByteArray(Charsets.UTF_8))
                }
            }
            val status = connection.responseCode
            // errorStream can be null for an error without a body, which yields an empty byte
            // array and so the fallback messages below.
            val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { stream ->
                    val result = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (result.size() <= 2_000_000) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        result.write(buffer, 0, read)
                    }
                    result.toByteArray()
                } ?: ByteArray(0)
            if (bytes.size > 2_000_000) throw ApiFailure(status, "Die Serverantwort ist zu groß.")
            // A body that is not a JSON object is a failure on 2xx, including an empty body. On an
            // error status it becomes an empty object, so the status-based message is used.
            val payload = try {
                JSONObject(String(bytes, Charsets.UTF_8))
            } catch (_: Exception) {
                if (status in 200..299) throw IOException("Ungültige Serverantwort.") else JSONObject()
            }
            if (status !in 200..299) {
                // A 401 with no message yields the fixed access message; a 500 yields the generic
                // text with "(500)" appended.
                val message = payload.optString("message").ifBlank {
                    when (status) {
                        401 -> "Dieser Zugang ist nicht mehr gültig."
                        403 -> "Der Zugriff wurde abgelehnt."
                        else -> "Der Server konnte die Anfrage nicht verarbeiten ($status)."
                    }
                }
                throw ApiFailure(status, message)
            }
            return payload
        } finally {
            // Runs on success and on every thrown failure, so no connection stays open.
            connection.disconnect()
        }
    }

    fun login(email: String, password: String): String {
        val response = request(
            "login.php",
            "POST",
            JSONObject().put("email", email).put("password", password).toString(),
            authenticated = false,
        )
        // getString throws JSONException when token is absent. require throws
        // IllegalArgumentException unless the token is exactly 43 letters, digits, underscores or
        // hyphens.
        val token = response.getString("token")
        require(Regex("[A-Za-z0-9_-]{43}").matches(token)) { "Die Serverantwort ist ungültig." }
        return token
    }

    fun context(): JSONObject {
        val response = request("context.php", "GET")
        // The response must have an identity with a team name, plus seasons and fixtures arrays,
        // before the deeper checks run.
        val identity = response.optJSONObject("identity") ?: throw IOException("Ungültige Serverantwort.")
        if (identity.optString("team_name").isBlank() || response.optJSONArray("seasons") == null ||
            response.optJSONArray("fixtures") == null
        ) throw IOException("Ungültige Serverantwort.")
        // A season without opponents or players returns false and makes the outer check throw.
        // Invalid entries inside those arrays throw from the inner checkedObjects. optInt gives 0
        // for a missing count, so a missing games_per_fixture fails the 1..1000 range.
        response.getJSONArray("seasons").checkedObjects { season ->
            (season.optJSONArray("opponents") ?: return@checkedObjects false).checkedObjects {
                validId(it.optString("id")) && it.optString("name").isNotBlank()
            }
            (season.optJSONArray("players") ?: return@checkedObjects false).checkedObjects {
                validId(it.optString("id")) &&
                    validId(it.optString("season_team_id")) &&
                    it.optString("name").isNotBlank()
            }
            validId(season.optString("id")) &&
                validId(season.optString("own_id")) &&
                season.optString("name").isNotBlank() &&
                season.optInt("games_per_fixture") in 1..1000 &&
                season.optInt("goals_to_win") in 1..1000 &&
                season.optInt("max_player_appearances") in 1..1000
        }
        // Games only need four non-blank player slots; only the fixture itself needs a valid id.
        response.getJSONArray("fixtures").checkedObjects { fixture ->
            (fixture.optJSONArray("games") ?: return@checkedObjects false).checkedObjects { game ->
                game.optString("a1").isNotBlank() &&
                    game.optString("a2").isNotBlank() &&
                    game.optString("b1").isNotBlank() &&
                    game.optString("b2").isNotBlank()
            }
            validId(fixture.optString("id")) &&
                fixture.optString("a_name").isNotBlank() &&
                fixture.optString("b_name").isNotBlank()
        }
        return response
    }

    /**
     * Returns ids of fixtures awaiting a decision from this account.
     */
    fun pendingConfirmationIds(): Set<String> {
        val response = try {
            request("pending.php", "GET")
        } catch (failure: ApiFailure) {
            if (failure.status != 404) throw failure
            // Without pending.php, the decidable fixtures from the context are used instead.
            return objects(context().optJSONArray("fixtures"))
                .filter { it.optBoolean("can_decide") }
                .map { it.getString("id") }
                .toSet()
        }
        // A missing pending_ids array throws. Duplicate ids collapse in the set, and an empty
        // array gives an empty set.
        val identifiers = response.optJSONArray("pending_ids")
            ?.let { array -> (0 until array.length()).map(array::optString) }
            ?: throw IOException("Ungültige Serverantwort.")
        if (identifiers.any { !validId(it) }) throw IOException("Ungültige Serverantwort.")
        return identifiers.toSet()
    }

    /**
     * With an empty token the request goes out without an Authorization header.
     */
    fun standings(seasonId: String? = null): JSONObject {
        require(seasonId == null || validId(seasonId))
        val response = request(
            "standings.php?avatars=1&captains=1" + (seasonId?.let { "&season_id=$it" } ?: ""),
            "GET",
            authenticated = credentials.token.isNotEmpty(),
        )
        val seasons = response.optJSONArray("seasons") ?: throw IOException("Ungültige Serverantwort.")
        val table = response.optJSONArray("table") ?: throw IOException("Ungültige Serverantwort.")
        seasons.checkedObjects { season ->
            validId(season.optString("id")) && season.optString("name").isNotBlank()
        }
        // With no seasons, season_id must be absent or null and the table empty. Otherwise the
        // selected id must be one of the listed seasons and match any requested one: asking for
        // "7" and receiving "8" throws.
        val selected = response.optString("season_id")
        if (seasons.length() == 0) {
            if (!response.isNull("season_id") || table.length() != 0) {
                throw IOException("Ungültige Serverantwort.")
            }
        } else if ((seasonId != null && seasonId != selected) ||
            (0 until seasons.length()).none { seasons.getJSONObject(it).getString("id") == selected }
        ) throw IOException("Ungültige Serverantwort.")
        val statistics = listOf(
            "played", "wins", "draws", "losses", "points",
            "doubles_won", "doubles_lost", "goals", "against",
        )
        // optInt with -1 makes a missing statistic fail, while zero is allowed.
        table.checkedObjects { row ->
            validId(row.optString("id")) &&
                row.optString("name").isNotBlank() &&
                statistics.all { row.optInt(it, -1) >= 0 }
        }
        return response
    }

    fun write(body: String): JSONObject {
        // The body is parsed locally first, so invalid JSON or a missing action throws
        // JSONException before anything is sent.
        val action = JSONObject(body).getString("action")
        val response = request("write.php", "POST", body)
        // Confirmation depends on the action: submit needs a valid fixture_id back, and decide
        // needs saved to be JSON true; the string "true" fails.
        val confirmed = when (action) {
            "submit" -> validId(response.optString("fixture_id"))
            "decide" -> response.opt("saved") == true
            else -> false
        }
        if (!confirmed) throw IOException("Ungültige Serverantwort.")
        return response
    }

    fun players(personal: Boolean = false): JSONObject {
        val response = request(if (personal) "players.php?view=player" else "players.php", "GET")
        // The role decides which fields are required; any role other than captain or player
        // throws.
        when (response.optString("role")) {
            "captain" -> if (response.optJSONArray("members") == null ||
                response.optJSONArray("season_teams") == null ||
                response.optJSONArray("seasons") == null
            ) throw IOException("Ungültige Serverantwort.")
            "player" -> if (response.optJSONObject("profile") == null ||
                response.optJSONArray("seasons") == null
            ) throw IOException("Ungültige Serverantwort.")
            else -> throw IOException("Ungültige Serverantwort.")
        }
        return response
    }

    fun team(seasonTeamId: String? = null): JSONObject {
        require(seasonTeamId == null || validId(seasonTeamId))
        val response = request(
            "players.php?view=team" + (seasonTeamId?.let { "&season_team_id=$it" } ?: ""),
            "GET"
        )
        // team only has to be present and may even be JSON null, while members must be an array
        // and notice an object.
        if (!response.has("team") || response.optJSONArray("members") == null ||
            response.optJSONObject("notice") == null
        ) throw IOException("Ungültige Serverantwort.")
        return response
    }

    fun playerStats(seasonId: String? = null): JSONObject {
        require(seasonId == null || validId(seasonId))
        val response = request(
            "players.php?view=stats" + (seasonId?.let { "&season_id=$it" } ?: ""), "GET"
        )
        // stats only has to be present, with any type.
        if (response.optJSONArray("seasons") == null || !response.has("stats")) {
            throw IOException("Ungültige Serverantwort.")
        }
        return response
    }

    fun avatarEditor(): JSONObject {
        val response = request(
            "avatar.php",
            "GET",
            authenticated = credentials.token.isNotEmpty(),
        )
        // html must be a non-blank JSON string and can_save a JSON boolean; other types count as
        // unavailable.
        if ((response.opt("html") as? String).isNullOrBlank() ||
            response.opt("can_save") !is Boolean
        ) {
            throw IOException("Der Avatar-Generator ist gerade nicht verfügbar.")
        }
        return response
    }

    fun saveAvatar(avatar: JSONObject) {
        val response = request(
            "avatar.php",
            "POST",
            JSONObject().put("avatar", avatar).toString(),
        )
        // Succeeds only when saved is JSON true; anything else throws.
        if (response.opt("saved") != true) throw IOException("Ungültige Serverantwort.")
    }

    fun uploadTeamImage(teamId: String, kind: String, bytes: ByteArray) {
        // Image size must be 1 to 6,291,456 bytes (6 × 1024 × 1024), and kind must be logo or
        // banner; otherwise IllegalArgumentException is thrown before any request.
        require(validId(teamId) && kind in setOf("logo", "banner") && bytes.size in 1..6_291_456)
        // A random UUID makes it unlikely that the boundary occurs inside the image bytes.
        val boundary = "telvarel-${UUID.randomUUID()}"
        val body = ByteArrayOutputStream()

        // Writes one multipart text part. Values are not escaped, but every caller passes a
        // validated id, a value from the fixed set or a constant.
        fun field(name: String, value: String) {
            body.write(
                "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
                    .toByteArray(Charsets.UTF_8)
            )
        }

        field("season_team_id", teamId)
        field("kind", kind)
        field("rights", "teamgrafik-1")
        body.write(
            (
                "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"image\"; filename=\"image\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n"
            ).toByteArray(Charsets.UTF_8)
        )
        body.write(bytes)
        // The closing boundary ends with two hyphens, which marks the end of the multipart body.
        body.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        // Passing binaryBody makes request send these bytes with the multipart content type
        // instead of JSON.
        val response = request(
            "team_image.php",
            "POST",
            binaryBody = body.toByteArray(),
            contentType = "multipart/form-data; boundary=$boundary",
        )
        if (response.opt("saved") != true) throw IOException("Ungültige Serverantwort.")
    }

    fun playerWrite(body: JSONObject): JSONObject {
        val action = body.getString("action")
        val response = request("players.php", "POST", body.toString())
        val confirmed = when (action) {
            "update", "rename_team", "member_category", "delete_profile",
            "remove_team_image", "register_team", "invite_member", "grant_captain",
            "remove_member", "add_member", "home_venue", "captain_ack",
            -> response.opt("saved") == true
            "transfer_link" -> {
                // A link that URI cannot parse becomes null and fails the check. A valid link must
                // use https, have a host and no user info or query, a path ending in
                // /teamwechsel.php, and a fragment of exactly 43 letters, digits, underscores or
                // hyphens.
                val uri = runCatching { URI(response.optString("link")) }.getOrNull()
                uri?.host != null &&
                    uri.rawUserInfo == null &&
                    uri.rawQuery == null &&
                    uri.path.endsWith("/teamwechsel.php") &&
                    uri.rawFragment?.matches(Regex("[A-Za-z0-9_-]{43}")) == true &&
                    uri.scheme == "https"
            }
            else -> false
        }
        // Actions outside the listed set are still sent, but their response is then rejected here.
        if (!confirmed) throw IOException("Ungültige Serverantwort.")
        return response
    }
}
