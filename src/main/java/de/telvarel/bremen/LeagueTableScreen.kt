/*
 * Renders a league screen with three tabs: standings, player statistics and an embedded rules
 * page. LeagueScreen keeps the tab index and the chosen season in saveable state and shares that
 * season across all tabs. It takes the server from the credentials, or else from the guest server,
 * and asks for a server address when neither gives one. The standings and statistics views each
 * fetch JSON on the IO dispatcher inside a LaunchedEffect keyed by server, token, season and a
 * refresh counter. A season picked in either view goes up through a callback, which changes the
 * keys and starts a new load.
 */
package de.telvarel.bremen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Serves as both the square size of each captain avatar box and the per-captain unit when the
 * captain column width is computed.
 */
private val captainSlotWidth = 33.dp

/**
 * Six columns in the same order as the player rows built in LeaguePlayerStats: the name first,
 * then games, wins, losses, goals and against.
 */
private val playerColumns = listOf(
    LigaTableColumn("Spieler", 125.dp, numeric = false),
    LigaTableColumn("Einsätze", 61.dp),
    LigaTableColumn("Siege", 44.dp),
    LigaTableColumn("Niederl.", 58.dp, fullLabel = "Niederlagen"),
    LigaTableColumn("Tore", 48.dp),
    LigaTableColumn("Gegentore", 76.dp),
)

/**
 * Chooses what to show from the page index and whether a server is known. onServerInput and
 * onGuestServer carry the typed server address, and onDetail receives a relative page path such as
 * a team or player profile.
 */
@Composable
fun LeagueScreen(
    credentials: Credentials?,
    guestServer: String,
    serverInput: String,
    onServerInput: (String) -> Unit,
    onGuestServer: (String) -> Unit,
    onDetail: (String) -> Unit,
) {
    // 0 is the standings, 1 the player statistics and 2 the rules. Being saveable, the value
    // survives configuration changes.
    var page by rememberSaveable { mutableStateOf(0) }
    // Null means the season the server reports as current. The value is shared by all three tabs,
    // so a season picked in one tab also applies to the others.
    var selectedSeason by rememberSaveable { mutableStateOf<String?>(null) }
    LigaHeading("Liga")
    SecondaryTabRow(selectedTabIndex = page, containerColor = MaterialTheme.colorScheme.surface) {
        LeagueTab("Tabelle", page == 0) { page = 0 }
        LeagueTab("Spielerstatistiken", page == 1) { page = 1 }
        LeagueTab("Regeln", page == 2) { page = 2 }
    }
    if (page == 2) {
        // A server from the credentials takes precedence over the guest server.
        val server = credentials?.server ?: guestServer
        if (server.isBlank()) {
            LigaNotice("Bitte zuerst eine Serveradresse für die Liga wählen.")
        } else {
            // The embedded rules page gets a fixed height.
            Column(Modifier.fillMaxWidth().height(640.dp)) {
                // For a selected season "12" the path becomes "liga.php?tab=regeln&saison=12".
                // With no selection the saison parameter is left off.
                val seasonParameter = selectedSeason?.let { "&saison=$it" }.orEmpty()
                // Guests get Credentials built from the resolved server and an empty token.
                LeagueDetailScreen(
                    credentials ?: Credentials(server, ""),
                    "liga.php?tab=regeln$seasonParameter",
                    showBack = false,
                    onClose = {},
                )
            }
        }
    } else if (page == 1) {
        when {
            // Player statistics need a login and have no guest fallback, unlike the other two
            // tabs.
            credentials == null -> LigaNotice("Melde dich mit deinem Ligazugang an, um die freigegebenen Spielerstatistiken zu sehen.")
            else -> LeaguePlayerStats(credentials, selectedSeason, { selectedSeason = it }, onDetail)
        }
    } else {
        val server = credentials?.server ?: guestServer
        if (server.isBlank()) {
            // The Save button passes the typed address to onGuestServer and stays disabled while
            // the input is blank.
            LigaPanel {
                LigaField(
                    value = serverInput,
                    onValueChange = onServerInput,
                    label = { Text("Serveradresse") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                Button(
                    onClick = { onGuestServer(serverInput) },
                    enabled = serverInput.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Server speichern") }
            }
        } else {
            // onChangeServer is null here, so the "Server ändern" button never appears from this
            // call.
            LeagueTableScreen(credentials ?: Credentials(server, ""), selectedSeason, { selectedSeason = it }, null, onDetail)
        }
    }
}

@Composable
private fun LeagueTab(label: String, selected: Boolean, action: () -> Unit) {
    Tab(
        selected = selected,
        onClick = action,
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        Text(
            label,
            Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Loads the standings for the selected season, then shows a season picker and a ten-column table.
 * The team and captain cells are custom and link to profiles through onOpenProfile.
 */
@Composable
private fun LeagueTableScreen(
    credentials: Credentials,
    selectedSeason: String?,
    onSeasonSelected: (String) -> Unit,
    onChangeServer: (() -> Unit)?,
    onOpenProfile: (String) -> Unit,
) {
    // The reload buttons increment this counter. Because it is an effect key, a reload runs again
    // even when the server, token and season are unchanged.
    var refreshKey by remember { mutableStateOf(0) }
    // A failed load does not reset this value, so the previous table stays visible under the error
    // notice.
    var table by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Any change of key cancels the running load and starts a new one.
    LaunchedEffect(credentials.server, credentials.token, selectedSeason, refreshKey) {
        loading = true
        error = null
        try {
            table = withContext(Dispatchers.IO) { leagueStandings(credentials, selectedSeason) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.message()
        } finally {
            loading = false
        }
    }
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    error?.let { LigaNotice(it, true) }
    if (error != null && onChangeServer != null) TextButton(onClick = onChangeServer) { Text("Server ändern") }

    val current = table
    val seasons = objects(current?.optJSONArray("seasons"))
    // Without data only a reload button is shown. "Keine Saisons gefunden." appears only when a
    // response arrived but listed no seasons.
    if (current == null || seasons.isEmpty()) {
        if (current != null) LigaPanel { Text("Keine Saisons gefunden.") }
        TextButton(onClick = { refreshKey++ }, enabled = !loading) { Text("Neu laden") }
        return
    }
    // This is the season the loaded response actually describes, which may differ from the one the
    // user selected.
    val currentSeason = current.getString("season_id")
    val season = selectedSeason ?: currentSeason
    LeagueSeasonPicker(seasons, season, loading, onSeasonSelected) { refreshKey++ }
    val standings = objects(current.getJSONArray("table"))
    // A selected season that differs from the loaded one means the matching data has not arrived
    // yet. For example, with "7" selected and "8" loaded, only the picker is drawn until the load
    // for "7" finishes.
    if (selectedSeason != null && selectedSeason != currentSeason) return
    if (standings.isEmpty()) {
        LigaNotice("Für diese Saison sind noch keine Teams zugelassen.")
        return
    }
    // The team column is sized from the measured team names.
    val rows = standings.mapIndexed { index, team ->
        listOf(
            (index + 1).toString(),
            team.getString("name"),
            "",
            team.getString("points"),
            team.getString("played"),
            team.getString("wins"),
            team.getString("draws"),
            team.getString("losses"),
            "${team.getString("doubles_won")}:${team.getString("doubles_lost")}",
            "${team.getString("goals")}:${team.getString("against")}",
        )
    }
    val teamStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
    // The measurer's cache is sized to the number of teams, with a minimum of 1.
    val measurer = rememberTextMeasurer(standings.size.coerceAtLeast(1))
    val density = LocalDensity.current
    // The width is recomputed only when the rows, measurer, style or density change. maxOf needs
    // at least one row, which the empty check above guarantees.
    val teamWidth = remember(rows, measurer, teamStyle, density) {
        val measuredWidth = rows.maxOf { row ->
            measurer.measure(row[1], teamStyle, softWrap = false, maxLines = 1).size.width
        }
        with(density) {
            // Widest name plus 46dp, divided by the font scale (at least 1), never below 110dp.
            ((measuredWidth.toDp() + 46.dp) / density.fontScale.coerceAtLeast(1f)).coerceAtLeast(110.dp)
        }
    }
    // Uses the "captains" array when present, otherwise the single "captain" object, otherwise an
    // empty list. The result is indexed like standings and rows.
    val captainsByTeam = standings.map { team ->
        team.optJSONArray("captains")?.let(::objects) ?: listOfNotNull(team.optJSONObject("captain"))
    }
    val maximumCaptains = captainsByTeam.maxOf(List<JSONObject>::size)
    // Two captains give 12 + 2 × 33 = 78dp. Zero captains give 12dp, which is raised to 45dp.
    val captainWidth = (12.dp + captainSlotWidth * maximumCaptains).coerceAtLeast(45.dp)
    LigaDataTable(
        columns = standingsColumns(teamWidth, captainWidth),
        rows = rows,
        customCells = mapOf(
            1 to { row, name ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // The row index is valid for standings because rows were mapped from
                        // standings in the same order.
                        onOpenProfile("teamprofil.php?saisonteam=${standings[row].getString("id")}")
                    },
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TeamLogo(credentials.server, standings[row].optString("logo_id"), Modifier.size(27.dp))
                    Text(
                        name,
                        color = MaterialTheme.colorScheme.primary,
                        softWrap = false,
                        maxLines = 1,
                        style = teamStyle,
                    )
                }
            },
            2 to { row, _ ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A dash keeps the cell from looking empty when a team has no captain.
                    if (captainsByTeam[row].isEmpty()) {
                        Text("–")
                    }
                    captainsByTeam[row].forEach { captain ->
                        val profileId = captain.optString("profile_id")
                        // A captain is linked only when detailId matches the profile id. Otherwise
                        // the avatar is shown dimmed and has no click action.
                        val identifiable = detailId.matches(profileId)
                        val linkedDescription = if (identifiable) {
                            "Captain-Profil von ${captain.optString("name")}"
                        } else {
                            "Captain ist anonym"
                        }
                        Box(
                            Modifier
                                .size(captainSlotWidth)
                                // Hidden accounts keep their assigned avatar, but visibly
                                // and accessibly distinguish from a profile link.
                                .then(
                                    if (identifiable) {
                                        Modifier.clickable {
                                            // currentSeason is used here, which by the earlier
                                            // check equals the selected season whenever this table
                                            // is drawn.
                                            onOpenProfile("liga.php?tab=spieler&saison=$currentSeason&spieler=$profileId")
                                        }
                                    } else {
                                        Modifier.alpha(0.65f)
                                    },
                                )
                                .semantics(mergeDescendants = false) {
                                    // Each captain box keeps its own description rather than
                                    // merging into the row, so screen readers announce each
                                    // captain separately.
                                    contentDescription = linkedDescription
                                },
                            contentAlignment = Alignment.Center,
                        ) { AvatarThumbnail(captain.optString("avatar_svg"), Modifier.size(27.dp)) }
                    }
                }
            },
        ),
    )
}

/**
 * Loads the player statistics for the selected season and lists the user's own row first, followed
 * by the released players. Linked names open player profiles.
 */
@Composable
private fun LeaguePlayerStats(
    credentials: Credentials,
    selectedSeason: String?,
    onSeasonSelected: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    var refreshKey by remember { mutableStateOf(0) }
    var response by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(credentials.server, credentials.token, selectedSeason, refreshKey) {
        loading = true
        error = null
        try {
            response = withContext(Dispatchers.IO) { leaguePlayerStats(credentials, selectedSeason) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Unlike the standings, the response is cleared on failure, so stale statistics are
            // replaced by the error and a reload button.
            response = null
            error = cause.message()
        } finally {
            loading = false
        }
    }
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    error?.let { LigaNotice(it, true) }
    val current = response
    val seasons = objects(current?.optJSONArray("seasons"))
    // Finds the list entry of the season the response belongs to. If there is none, nothing can be
    // shown for this access.
    val season = seasons.firstOrNull { it.optString("id") == current?.optString("season_id") }
    if (season == null) {
        if (current != null) LigaNotice("Für diesen Zugang sind noch keine Spielerstatistiken verfügbar.")
        TextButton(onClick = { refreshKey++ }, enabled = !loading) { Text("Neu laden") }
        return
    }
    val loadedSeason = current?.optString("season_id")
    // The selection is shown in the picker only if it appears in the season list. For example, a
    // selection of "3" that is missing from the list falls back to the loaded season.
    val seasonId = selectedSeason?.takeIf { requested -> seasons.any { it.optString("id") == requested } } ?: season.getString("id")
    LeagueSeasonPicker(seasons, seasonId, loading, onSeasonSelected) { refreshKey++ }
    // While another season is loading, the stale rows are hidden and only the picker stays
    // visible.
    if (loading && selectedSeason != null && selectedSeason != loadedSeason) return
    val stats = current?.optJSONObject("stats")
    val players = objects(stats?.optJSONArray("players"))
    val own = stats?.optJSONObject("own")
    // The own entry, if any, comes first. The row builder and the cell lambda recognise it by
    // reference identity (===) rather than by content.
    val shown = listOfNotNull(own) + players
    if (shown.isEmpty()) {
        LigaNotice("Für diese Saison sind keine Spielerstatistiken freigegeben.")
    } else {
        LigaDataTable(
            columns = playerColumns,
            rows = shown.map { player ->
                listOf(if (player === own) "Meine Statistik" else player.optString("name")) +
                    listOf("games", "wins", "losses", "goals", "against").map { player.optString(it, "–") }
            },
            customCells = mapOf(0 to { row, name ->
                val player = shown[row]
                val profileId = player.optString("profile_id")
                Row(
                    Modifier.fillMaxWidth().then(if (profileId.isEmpty()) Modifier else Modifier.clickable {
                        // The link uses the loaded season's id, not the raw selection.
                        onOpenProfile("liga.php?tab=spieler&saison=${season.getString("id")}&spieler=$profileId")
                    }),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Avatars are drawn only when an SVG string is present, so rows without one
                    // show just the name.
                    player.optString("avatar_svg").takeIf { it.isNotEmpty() }?.let { avatar ->
                        AvatarThumbnail(avatar, Modifier.size(32.dp))
                    }
                    // Rows without a profile are not linked and use the plain text color.
                    Text(
                        name,
                        color = if (profileId.isEmpty()) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }),
        )
    }
    // The note appears only when the flag is present and true.
    if (stats?.optBoolean("has_anonymous") == true) {
        Text(
            "Anonyme Einsätze werden ohne Einzelwerte geführt.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The season dropdown takes the remaining width and reports a change only when a different id is
 * picked, so choosing the current season again does not trigger a reload. The refresh button is
 * disabled while a load is running.
 */
@Composable
private fun LeagueSeasonPicker(
    seasons: List<JSONObject>,
    selectedSeason: String,
    loading: Boolean,
    onSeasonSelected: (String) -> Unit,
    refresh: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(Modifier.weight(1f)) {
            // The options are pairs of season id and season name, and the selection and callback
            // use the id.
            Choice(
                label = "Saison",
                selected = selectedSeason,
                options = seasons.map { it.getString("id") to it.getString("name") },
            ) { if (it != selectedSeason) onSeasonSelected(it) }
        }
        IconButton(onClick = refresh, enabled = !loading) { Icon(Icons.Default.Refresh, "Aktualisieren") }
    }
}

/**
 * Ten columns in the same order as the row lists built in LeagueTableScreen. Only the team and
 * captain widths vary; the others are fixed.
 */
private fun standingsColumns(
    teamWidth: Dp,
    captainWidth: Dp,
) = listOf(
    LigaTableColumn("Platz", 40.dp),
    LigaTableColumn("Team", teamWidth, numeric = false),
    LigaTableColumn("Kpt.", captainWidth, fullLabel = "Captains"),
    LigaTableColumn("Punkte", 56.dp),
    LigaTableColumn("Spiele", 48.dp),
    LigaTableColumn("S", 28.dp, fullLabel = "Siege"),
    LigaTableColumn("U", 32.dp, fullLabel = "Unentschieden"),
    LigaTableColumn("N", 32.dp, fullLabel = "Niederlagen"),
    LigaTableColumn("Doppel", 64.dp),
    LigaTableColumn("Tore", 68.dp),
)
