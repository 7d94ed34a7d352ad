/*
 * Draws the league app's main screen and keeps all of its state: the session credentials, the
 * loaded context JSON, the team and personal profile JSON, the result form fields and the dialog
 * flags, each remembered across recompositions. The string in `screen` picks which page the shell
 * body draws. The tab destination is derived from it, and `parents` drives both the back arrows
 * and the system back gesture. Loading goes through local helpers built on launchWithSession; they
 * run the request on Dispatchers.IO and write the answer back into state, which redraws the UI. At
 * start the saved credentials are read first, then the context is loaded, then any pending result
 * is sent again; ResultForm edits the shared form state in place and returns the chosen season and
 * pairing through onSubmit.
 */
package de.telvarel.bremen

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.telvarel.bremen.ComposableSingletonsMainActivity as Labels
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Where each screen below a tab goes back to.
 */
private val parents = mapOf(
    "result" to "home", "team" to "home", "team-advanced" to "team",
    "player" to "settings", "account" to "settings", "league-detail" to "league",
)

/**
 * The app's main screen: it holds the session, the loaded data and the result form, and draws
 * the overview, the tabs and the team and player screens inside LigaShell.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LigaScreen(vault: Vault, notificationOpen: Int) {
    // The application context, not the activity, is passed to the notification toggles, to
    // publishTeamImage and to deleteAccount.
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Null means signed out: the fallback branch of the page `when` then shows the login form
    // instead of the overview.
    val credentials = remember { mutableStateOf<Credentials?>(null) }
    // The league context for the overview and the result form. While it is null and signed in, the
    // overview shows only a reload button.
    val context = remember { mutableStateOf<JSONObject?>(null) }
    val playerData = remember { mutableStateOf<JSONObject?>(null) }
    val personalData = remember { mutableStateOf<JSONObject?>(null) }
    val transferLink = remember { mutableStateOf<String?>(null) }
    // The login server field starts with the build's configured league server and is never reset,
    // not even by switching accounts.
    val loginServer = remember { mutableStateOf(BuildConfig.LEAGUE_SERVER) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Page key. The values used are home, result, team, team-advanced, player, account, settings,
    // league, league-detail and avatar; any key the `when` does not list falls to the overview or
    // login branch.
    val screen = remember { mutableStateOf("home") }
    val detailPath = remember { mutableStateOf("") }
    val showDelete = remember { mutableStateOf(false) }
    val showSwitch = remember { mutableStateOf(false) }
    val deletePassword = remember { mutableStateOf("") }
    // Committed guest server, trimmed on commit, while guestServerInput below holds the raw text
    // being typed. When signed out, the league detail page builds its Credentials from this
    // committed value.
    val guestLeagueServer = remember { mutableStateOf("") }
    val guestServerInput = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val noticeError = remember { mutableStateOf(false) }
    // While true, actions and tab navigation are disabled and the progress bar shows.
    val busy = remember { mutableStateOf(false) }
    // Stays true until the attempt to read saved credentials has finished, successfully or not.
    // Until then the tabs are hidden and the login form is not drawn.
    val starting = remember { mutableStateOf(true) }
    val notificationsEnabled = remember { mutableStateOf(ResultNotifications.enabled(appContext)) }
    val teamFormRevision = remember { mutableIntStateOf(0) }
    // Starts with one empty row. The form keeps at least one row: removal needs more than one, and
    // restoring a rejected payload adds a row when it holds none.
    val games = remember { mutableStateListOf(GameRow()) }
    val selectedSeason = remember { mutableStateOf("") }
    val selectedOpponent = remember { mutableStateOf("") }
    val playedOn = remember { mutableStateOf("") }
    val homeSide = remember { mutableStateOf("") }
    val selectedPairing = remember { mutableStateOf("") }
    // Dispute text kept per fixture id, so typing under one fixture leaves the others alone; the
    // entry is removed once a decision has been written.
    val disputeReasons = remember { mutableStateMapOf<String, String>() }

    // outbox is the credentials whose pending payload is sent; every result form holder is passed
    // along with it.
    fun send(outbox: Credentials) = sendPending(
        scope, busy, games, vault, credentials, screen, context, noticeError, notice,
        selectedSeason, selectedOpponent, playedOn, homeSide, selectedPairing, outbox,
    )

    // block receives the session credentials; this screen's scope, busy and notice holders are
    // bound here once.
    fun withSession(block: suspend (Credentials) -> Unit) =
        launchWithSession(scope, credentials, busy, noticeError, notice, block)

    // The whole context is replaced by load's answer, which is computed on the IO dispatcher.
    fun reload(load: suspend (Credentials) -> JSONObject) = withSession {
        context.value = withContext(Dispatchers.IO) { load(it) }
    }

    // Data is stored before the notice is cleared and the page switched. If load throws, the later
    // lines do not run and the current page stays.
    fun open(destination: String, target: MutableState<JSONObject?>, load: suspend (Credentials) -> JSONObject) =
        withSession {
            target.value = withContext(Dispatchers.IO) { load(it) }
            notice.value = ""
            screen.value = destination
        }

    // The same destination string goes to loadPlayerData and becomes the page, so "team" and
    // "team-advanced" each load their own view into playerData.
    fun openTeam(destination: String, seasonTeamId: String) =
        open(destination, playerData) { loadPlayerData(destination, it, seasonTeamId) }

    // Example body: {"action":"decide","fixture_id":"17","decision":"dispute","reason":"wrong
    // score"}; a confirm sends an empty reason. After the write the reason is dropped and the
    // context is fetched again, so the fixture list is redrawn from fresh data.
    fun decide(fixtureId: String, decision: String, reason: String) = withSession { current ->
        val body = JSONObject().put("action", "decide").put("fixture_id", fixtureId).put("decision", decision)
            .put("reason", reason)
        withContext(Dispatchers.IO) { decideWrite(current, body.toString()) }
        disputeReasons.remove(fixtureId)
        noticeError.value = false
        notice.value = if (decision == "confirm") "Das Ergebnis wurde bestätigt." else "Das Ergebnis wurde beanstandet."
        context.value = withContext(Dispatchers.IO) { fetchContext(current) }
    }

    // Runs once when the screen enters composition. A failure reading the vault is treated like
    // having no saved credentials, so the login form appears.
    LaunchedEffect(Unit) {
        val saved = try {
            withContext(Dispatchers.IO) { loadSavedCredentials(vault) }
        } catch (e: Exception) {
            null
        }
        starting.value = false
        // credentials is set before reload and send, both of which are handed the credentials
        // holder.
        if (saved != null) {
            credentials.value = saved
            reload(::loadSavedContext)
            // Only a pending result that was not rejected is sent again here; a rejected one waits
            // for the user to edit or discard it in the overview panel.
            if (saved.pending != null && !saved.pendingRejected) send(saved)
        }
    }
    // Keyed on notificationOpen, so each new value reruns it. A value of 0, or credentials still
    // null at that moment, is ignored; the effect does not wait for the saved-credentials load
    // above.
    LaunchedEffect(notificationOpen) {
        if (notificationOpen > 0 && credentials.value != null) {
            screen.value = "home"
            reload(::fetchNotificationContext)
        }
    }

    // The switch ends up on only if the permission was granted and enable also returns true.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationsEnabled.value = granted && ResultNotifications.enable(appContext)
    }
    // Remembered so each child screen gets the same callback instance on every recomposition; all
    // four are bound to the same state holders.
    val onSendTeam = remember { TeamActionCallback(scope, credentials, busy, transferLink, notice, noticeError, teamFormRevision, screen, playerData, personalData, context) }
    val onSendAdvanced = remember { AdvancedTeamActionCallback(scope, credentials, busy, transferLink, notice, noticeError, teamFormRevision, screen, playerData, personalData, context) }
    val onSendNotice = remember { CaptainNoticeActionCallback(scope, credentials, busy, transferLink, notice, noticeError, teamFormRevision, screen, playerData, personalData, context) }
    val onSendPlayer = remember { PlayerProfileActionCallback(scope, credentials, busy, transferLink, notice, noticeError, teamFormRevision, screen, playerData, personalData, context) }

    // Example: team-advanced goes to team, then team goes to home; any page missing from parents
    // also goes home.
    fun back() {
        screen.value = parents[screen.value] ?: "home"
    }
    // Only child pages take the system back gesture, and league-detail is left out because
    // LeagueDetailScreen gets back as its onClose. On top-level pages the gesture stays with the
    // system.
    BackHandler(screen.value in parents && screen.value != "league-detail") { back() }

    val page = screen.value
    // result, team, team-advanced and home all fall to OVERVIEW, so the overview tab stays
    // selected on its child pages.
    val destination = when (page) {
        "league", "league-detail" -> LigaDestination.LEAGUE
        "avatar" -> LigaDestination.AVATAR
        "settings", "player", "account" -> LigaDestination.SETTINGS
        else -> LigaDestination.OVERVIEW
    }
    LigaShell(
        page = page,
        destination = destination,
        showNavigation = !starting.value,
        navigationEnabled = !busy.value,
        onNavigate = {
            notice.value = ""
            screen.value = when (it) {
                // Every tab switch clears the notice and jumps to that tab's top page, dropping
                // any child page.
                LigaDestination.OVERVIEW -> "home"
                LigaDestination.LEAGUE -> "league"
                LigaDestination.AVATAR -> "avatar"
                LigaDestination.SETTINGS -> "settings"
            }
        },
    ) {
        if (starting.value || busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (notice.value.isNotEmpty()) LigaNotice(notice.value, noticeError.value)
        // Read once per composition; the click lambdas below capture this snapshot rather than
        // reading credentials again when they run.
        val current = credentials.value
        when (page) {
            "league" -> LeagueScreen(
                current, guestLeagueServer.value, guestServerInput.value, { guestServerInput.value = it },
                { guestLeagueServer.value = it.trim() },
            ) { path ->
                detailPath.value = path
                // The path is stored before the page switch, so LeagueDetailScreen already finds
                // it on its first draw.
                screen.value = "league-detail"
            }
            "league-detail" -> LeagueDetailScreen(
                current ?: Credentials(guestLeagueServer.value, ""), detailPath.value, onClose = ::back,
            )
            "avatar" -> AvatarEditorScreen(
                current, guestLeagueServer.value, guestServerInput.value, { guestServerInput.value = it },
                { guestLeagueServer.value = it.trim() },
            )
            "settings" -> {
                LigaHeading("Einstellungen")
                if (current == null) {
                    LigaNotice("Melde dich in der Übersicht an, um Benachrichtigungen und dein Profil zu verwalten.")
                } else {
                    LigaPanel {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Benachrichtigen, wenn ein Ergebnis auf meine Bestätigung wartet", Modifier.weight(1f))
                            // Off always disables. On enables directly when already permitted,
                            // otherwise asks for POST_NOTIFICATIONS on API 33 and up, where the
                            // launcher sets the result. Below 33 without permission nothing
                            // happens and the switch stays off.
                            Switch(checked = notificationsEnabled.value, onCheckedChange = { on ->
                                if (!on) {
                                    ResultNotifications.disable(appContext)
                                    notificationsEnabled.value = false
                                } else if (ResultNotifications.permitted(appContext)) {
                                    notificationsEnabled.value = ResultNotifications.enable(appContext)
                                } else if (Build.VERSION.SDK_INT >= 33) {
                                    permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                }
                            })
                        }
                    }
                    LigaPanel {
                        LigaAction("Spielerprofil und Sichtbarkeit", !busy.value) {
                            // Both entries load the personal profile into personalData and differ
                            // only in the page they open.
                            open("player", personalData, ::loadPersonalProfile)
                        }
                        LigaAction("Zugang verwalten", !busy.value) { open("account", personalData, ::loadPersonalProfile) }
                    }
                    OutlinedButton({ showSwitch.value = true }, enabled = !busy.value, content = Labels.switchAccount)
                }
            }
            "player" -> {
                LigaBack(::back)
                // Draws nothing below the back arrow until personalData has been loaded.
                personalData.value?.let { PlayerScreen(it, transferLink.value, busy.value, onSendPlayer) }
            }
            "account" -> {
                LigaBack(::back)
                personalData.value?.let {
                    AccountScreen(it, busy.value) {
                        // The password field is emptied each time the delete dialog opens, so an
                        // earlier entry is not reused.
                        deletePassword.value = ""
                        showDelete.value = true
                    }
                }
            }
            "team" -> {
                LigaBack(::back)
                // A missing team view counts as empty JSON. If data has a team object, its id is
                // used even when that id is empty, because optString returns an empty string
                // rather than null; only without a team object does the id come from the context,
                // or is empty.
                val data = playerData.value ?: JSONObject()
                val teamId = data.optJSONObject("team")?.optString("id") ?: ownSeasonTeamId(context.value).orEmpty()
                // When the captain must acknowledge a notice, that screen replaces the team screen
                // and the roster refresh button.
                if (data.optBoolean("captain_ack_required")) {
                    CaptainNoticeScreen(data, busy.value, onSendNotice)
                } else {
                    // A team picked inside TeamScreen is loaded by its own id; the advanced view
                    // always loads teamId.
                    TeamScreen(data, busy.value, teamFormRevision.intValue, { openTeam("team", it) }, { openTeam("team-advanced", teamId) }, onSendTeam)
                    OutlinedButton({ openTeam("team", teamId) }, enabled = !busy.value, content = Labels.refreshRoster)
                }
            }
            "team-advanced" -> {
                LigaBack(::back)
                // The image picker result is ignored when signed out or when no uri came back.
                // busy is set before the launch, so the buttons disable at once.
                AdvancedTeamScreen(playerData.value ?: JSONObject(), busy.value, onSendAdvanced) { teamId, kind, uri ->
                    if (current != null && uri != null) {
                        busy.value = true
                        scope.launch { publishTeamImage(appContext, uri, current, teamId, kind, playerData, noticeError, notice, busy) }
                    }
                }
            }
            "result" -> ResultForm(
                context.value ?: JSONObject(), busy.value, games, selectedSeason, selectedOpponent, playedOn, homeSide,
                selectedPairing, ::back,
            ) { seasonId, pairing ->
                val latest = current ?: return@ResultForm
                busy.value = true
                selectedSeason.value = seasonId
                scope.launch {
                    if (pairing != null) {
                        submitPairingFromJson(
                            games, pairing, latest, playedOn, vault, credentials, screen, busy, scope, context,
                            noticeError, notice, selectedSeason, selectedOpponent, homeSide, selectedPairing,
                        )
                    } else {
                        // An unset home side is sent as "own", matching the form, which shows own
                        // as selected for any value but "opponent".
                        submitSelectedPairing(
                            games, homeSide.value.ifEmpty { "own" }, latest, selectedSeason, selectedOpponent, playedOn,
                            vault, credentials, screen, busy, scope, context, noticeError, notice, homeSide, selectedPairing,
                        )
                    }
                }
            }
            else -> if (current == null) {
                // The login form stays hidden while the saved-credentials check is still running.
                if (!starting.value) {
                    LigaHero("ANMELDUNG", "Willkommen", "Melde dich mit deinem Ligazugang an.")
                    LigaPanel {
                        LigaField(loginServer.value, { loginServer.value = it }, Labels.serverLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                        LigaField(email.value, { email.value = it }, Labels.emailLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                        LigaField(password.value, { password.value = it }, Labels.passwordLabel, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = PasswordVisualTransformation())
                        // Needs a non-blank email and a non-empty password; busy is set before the
                        // coroutine starts, so the button cannot be tapped twice.
                        Button(
                            onClick = {
                                busy.value = true
                                scope.launch { loginAndLoad(loginServer.value, email, password, vault, credentials, context, screen, notice, noticeError, busy) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value && email.value.isNotBlank() && password.value.isNotEmpty(),
                            content = Labels.signIn,
                        )
                    }
                }
            } else {
                val data = context.value
                // Without a context only a reload button is drawn, and none while busy;
                // return@LigaShell ends the shell content here.
                if (data == null) {
                    if (!busy.value) Button({ reload(::loadCurrentContext) }, content = Labels.reload)
                    return@LigaShell
                }
                // identity and its team_name are read with getJSONObject and getString, which
                // throw JSONException when missing; seasons may be absent and then yields no
                // entries.
                val identity = data.getJSONObject("identity")
                val seasons = objects(data.optJSONArray("seasons"))
                val captain = identity.optString("role") == "captain"
                // The title is the first season's name, or "Übersicht" when there is no season.
                LigaHero(
                    seasons.firstOrNull()?.optString("name") ?: "Übersicht",
                    identity.getString("team_name"),
                    if (captain) "Du bist Captain dieses Teams." else "Du spielst in diesem Team.",
                    rememberTeamImage(current.server, identity.optString("banner_id")),
                )
                val uriHandler = LocalUriHandler.current
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ reload(::loadCurrentContext) }, enabled = !busy.value, content = Labels.refresh)
                    identity.optString("group_link").takeIf { it.isNotEmpty() }?.let { link ->
                        OutlinedButton({ uriHandler.openUri(link) }, content = Labels.whatsAppGroup)
                    }
                    val ownTeam = ownSeasonTeamId(data)
                    if (captain && ownTeam != null) {
                        OutlinedButton({ openTeam("team", ownTeam) }, enabled = !busy.value, content = Labels.manageTeam)
                    }
                }
                // Drawn only while the credentials carry a pending result payload.
                current.pending?.let { payload ->
                    LigaPanel(emphasized = true) {
                        if (current.pendingRejected) {
                            Text("Die Liga hat das eingereichte Ergebnis abgelehnt.")
                            Button({
                                // The rejected payload is parsed back into the form: rows are
                                // replaced and every field is restored. optString gives an empty
                                // string for an absent key, so an absent field clears that form
                                // value.
                                val stored = JSONObject(payload)
                                games.clear()
                                objects(stored.optJSONArray("games")).forEach { games.add(GameRow.fromJson(it)) }
                                if (games.isEmpty()) games.add(GameRow())
                                selectedSeason.value = stored.optString("season_id")
                                selectedOpponent.value = stored.optString("opponent_id")
                                playedOn.value = stored.optString("played_on")
                                homeSide.value = stored.optString("home_side")
                                selectedPairing.value = stored.optString("pairing_id")
                                notice.value = ""
                                screen.value = "result"
                            }, enabled = !busy.value, content = Labels.editInput)
                            OutlinedButton({
                                scope.launch {
                                    // The copy keeps all other credential fields; the vault is
                                    // written on IO before the in-memory credentials change.
                                    val cleared = current.copy(pending = null, pendingRejected = false)
                                    withContext(Dispatchers.IO) { saveCredentials(vault, cleared) }
                                    credentials.value = cleared
                                    notice.value = ""
                                }
                            }, enabled = !busy.value, content = Labels.discard)
                        } else {
                            Text("Ein eingetragenes Ergebnis wartet darauf, gesendet zu werden.")
                            // Sends again with the credentials shown now, which carry the pending
                            // payload.
                            Button({ send(current) }, enabled = !busy.value, content = Labels.retrySubmission)
                        }
                    }
                }
                Text("Partien", style = MaterialTheme.typography.titleMedium)
                // id, a_name, b_name and each game's four player names are read with getString and
                // must be present; goals, date and status are optional.
                val fixtures = objects(data.optJSONArray("fixtures"))
                if (fixtures.isEmpty()) LigaPanel(content = Labels.noFixtures)
                fixtures.forEach { fixture ->
                    val id = fixture.getString("id")
                    val decidable = fixture.optBoolean("can_decide")
                    LigaPanel {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${fixture.getString("a_name")} – ${fixture.getString("b_name")}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            // status_label wins, falling back to the raw status when the label is
                            // empty.
                            LigaBadge(fixture.optString("status_label").ifEmpty { fixture.optString("status") }, decidable)
                        }
                        Text(fixture.optString("played_on"), style = MaterialTheme.typography.bodySmall)
                        objects(fixture.optJSONArray("games")).forEach { game ->
                            Text("${game.getString("a1")} / ${game.getString("a2")}  ${game.optString("a_goals")}:${game.optString("b_goals")}  ${game.getString("b1")} / ${game.getString("b2")}")
                        }
                        if (decidable) {
                            // Confirm always sends an empty reason. Dispute needs non-blank text
                            // and sends it trimmed.
                            val reason = disputeReasons[id].orEmpty()
                            Button({ decide(id, "confirm", "") }, enabled = !busy.value, content = Labels.confirm)
                            LigaField(reason, { disputeReasons[id] = it }, Labels.disputeReason)
                            OutlinedButton({ decide(id, "dispute", reason.trim()) }, enabled = !busy.value && reason.isNotBlank(), content = Labels.dispute)
                        }
                    }
                }
                // Fills the date only when empty, so a date typed earlier is kept; Locale.ROOT
                // keeps the digits ASCII, for example 2024-03-09. Enabled only with at least one
                // season and when no result is pending or the pending one was rejected.
                Button(
                    onClick = {
                        if (playedOn.value.isEmpty()) playedOn.value = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
                        notice.value = ""
                        screen.value = "result"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && seasons.isNotEmpty() && (current.pending == null || current.pendingRejected),
                    content = Labels.enterFixture,
                )
            }
        }
    }

    if (showSwitch.value) {
        AlertDialog(
            onDismissRequest = { showSwitch.value = false },
            title = Labels.switchAccountTitle,
            text = Labels.switchAccountText,
            confirmButton = {
                TextButton({
                    // The dialog closes at once. The vault is cleared on IO before the state is
                    // reset, while the login server, the guest server and the notification switch
                    // are kept.
                    showSwitch.value = false
                    scope.launch {
                        withContext(Dispatchers.IO) { clearVault(vault) }
                        credentials.value = null
                        context.value = null
                        playerData.value = null
                        personalData.value = null
                        transferLink.value = null
                        email.value = ""
                        password.value = ""
                        notice.value = ""
                        // Resets the result form together with the session, so a new account
                        // starts with an empty form.
                        clearResultForm(games, selectedSeason, selectedOpponent, playedOn, homeSide, selectedPairing)
                        screen.value = "home"
                    }
                }, content = Labels.switchAccount)
            },
            dismissButton = { TextButton({ showSwitch.value = false }, content = Labels.cancelSwitch) },
        )
    }
    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            title = Labels.deleteTitle,
            text = {
                LigaField(
                    deletePassword.value, { deletePassword.value = it }, Labels.websitePasswordLabel, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation(),
                )
            },
            confirmButton = {
                TextButton({
                    // Signed out, the tap does nothing; busy and noticeError are set before the
                    // coroutine starts.
                    val current = credentials.value ?: return@TextButton
                    busy.value = true
                    noticeError.value = false
                    scope.launch {
                        // deleteAccount gets the holders it may reset, including the delete dialog
                        // flag and the guest server.
                        deleteAccount(
                            appContext, current, deletePassword, vault, notificationsEnabled, credentials, context,
                            playerData, personalData, transferLink, email, password, screen, showDelete,
                            guestLeagueServer, notice, busy,
                        )
                    }
                }, enabled = !busy.value && deletePassword.value.isNotEmpty(), content = Labels.deleteForGood)
            },
            dismissButton = { TextButton({ showDelete.value = false }, content = Labels.cancelDelete) },
        )
    }
}

/**
 * The result form: season, a pairing where the context lists open ones, else the opponent and the
 * home side, the date and the doubles. onSubmit gets the season and the chosen pairing, if any.
 */
@Composable
private fun ResultForm(
    data: JSONObject,
    busy: Boolean,
    games: MutableList<GameRow>,
    selectedSeason: MutableState<String>,
    selectedOpponent: MutableState<String>,
    playedOn: MutableState<String>,
    homeSide: MutableState<String>,
    selectedPairing: MutableState<String>,
    onBack: () -> Unit,
    onSubmit: (String, JSONObject?) -> Unit,
) {
    // Used only by the button that hides the keyboard.
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val seasons = objects(data.optJSONArray("seasons"))
    // With nothing selected the first season is used, for example id "s2" when seasons are [s2,
    // s1]; with no seasons the id is an empty string and season is null.
    val seasonId = selectedSeason.value.ifEmpty { seasons.firstOrNull()?.optString("id").orEmpty() }
    val season = seasons.firstOrNull { it.optString("id") == seasonId }
    // Only pairings of the shown season count. pairing is null when the selection is empty or
    // belongs to another season.
    val pairings = objects(data.optJSONArray("pairings")).filter { it.optString("season_id") == seasonId }
    val pairing = pairings.firstOrNull { it.optString("pairing_id") == selectedPairing.value }
    // Pairs of player id and name for the two own player choices; both keys must be present.
    val players = objects(season?.optJSONArray("players")).map { it.getString("id") to it.getString("name") }
    LigaBack(onBack)
    LigaHeading("Partie eintragen")
    // Opponent and pairing belong to a season, so changing the season clears both.
    Choice("Saison", seasonId, seasons.map { it.getString("id") to it.getString("name") }) {
        selectedSeason.value = it
        selectedOpponent.value = ""
        selectedPairing.value = ""
    }
    if (pairings.isNotEmpty()) {
        // The entry with an empty id lets the user enter the result without a pairing.
        Choice("Paarung", selectedPairing.value, listOf("" to "Ohne Paarung eintragen") + pairings.map { it.getString("pairing_id") to it.optString("label") }) {
            selectedPairing.value = it
        }
    }
    // With a pairing chosen, opponent and home side are hidden, and ready does not ask for an
    // opponent.
    if (pairing == null) {
        Choice("Gegnerisches Team", selectedOpponent.value, objects(season?.optJSONArray("opponents")).map { it.getString("id") to it.getString("name") }) {
            selectedOpponent.value = it
        }
        Text("Heimrecht", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty home side shows as own, matching the "own" default applied on submit.
            RadioButton(homeSide.value != "opponent", { homeSide.value = "own" })
            Labels.ownTeamSide()
            RadioButton(homeSide.value == "opponent", { homeSide.value = "opponent" }, Modifier.padding(start = 16.dp))
            Labels.opponentSide()
        }
    }
    // Free text; ready only checks that it is not blank, so the format is not checked here.
    LigaField(playedOn.value, { playedOn.value = it }, { Text("Spieltag (JJJJ-MM-TT)") }, singleLine = true)
    games.forEachIndexed { index, game ->
        LigaPanel {
            Text("Doppel ${index + 1}", style = MaterialTheme.typography.titleSmall)
            // Each choice writes straight into the GameRow in the shared list, so the caller sees
            // the edits without a separate callback.
            Choice("Dein Spieler 1", game.own1, players) { game.own1 = it }
            Choice("Dein Spieler 2", game.own2, players) { game.own2 = it }
            LigaField(game.opp1, { game.opp1 = it }, { Text("Gegner 1") }, singleLine = true)
            LigaField(game.opp2, { game.opp2 = it }, { Text("Gegner 2") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val number = KeyboardOptions(keyboardType = KeyboardType.Number)
                LigaField(game.ownGoals, { game.ownGoals = it }, { Text("Tore Dein Team") }, Modifier.weight(1f), singleLine = true, keyboardOptions = number)
                LigaField(game.oppGoals, { game.oppGoals = it }, { Text("Tore Gegner") }, Modifier.weight(1f), singleLine = true, keyboardOptions = number)
            }
        }
    }
    // Rows may grow up to games_per_fixture, for example up to 3 rows when it is 3. Without a
    // season the limit is 1; a season without the key gives 0 from optInt, so no add button shows.
    if (games.size < (season?.optInt("games_per_fixture") ?: 1)) {
        OutlinedButton({ games.add(GameRow()) }, Modifier.fillMaxWidth(), content = Labels.addDouble)
    }
    // The last row cannot be removed, so at least one row always stays.
    if (games.size > 1) {
        OutlinedButton({ games.removeAt(games.lastIndex) }, Modifier.fillMaxWidth(), content = Labels.removeLastDouble)
    }
    TextButton({
        keyboard?.hide()
        focus.clearFocus()
    }, content = Labels.closeKeyboard)
    // Needs a season, a date, and either a pairing or an opponent; the rows themselves are not
    // checked here.
    val ready = !busy && season != null && playedOn.value.isNotBlank() && (pairing != null || selectedOpponent.value.isNotEmpty())
    // Both labels read the same; which one is used depends on whether a pairing was chosen.
    Button(
        { onSubmit(seasonId, pairing) }, Modifier.fillMaxWidth(), enabled = ready,
        content = if (pairing != null) Labels.submitPairing else Labels.submitSelection,
    )
    TextButton(onBack, content = Labels.cancelResult)
}
