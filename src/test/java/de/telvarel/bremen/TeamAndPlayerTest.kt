/*
 * Drives captain and player team-management flows through the UI and checks each result by reading
 * the stub server's data with the same credentials the app uses. start seeds a session and
 * launches the app, keeping its scenario for tests that touch the activity. The private helpers
 * wait up to one minute and click through semantics actions. send and confirm also wait for the
 * busy indicator to disappear, so the server reads happen after the app's request has finished.
 * team, members and member read season team 21 by default and pick entries by name.
 */
package de.telvarel.bremen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * One minute, in milliseconds, used as the wait limit by every helper here.
 */
private const val LONG = 60_000L

@RunWith(AndroidJUnit4::class)
class TeamAndPlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @After fun stop() = server.close()

    @Test fun captainEditsNameRosterVenueAndMembers() {
        // The returned credentials let the test read the server state that the UI should have
        // changed.
        val kim = start(CAPTAIN, CAPTAIN_PASSWORD)
        send("Team verwalten")
        // Replaces only the editable field that currently holds the team name, not the heading
        // with the same text.
        compose.onNode(hasSetTextAction() and hasText("Kickers Nord")).performTextReplacement("Kickers Nordost")
        send("Name speichern")
        assertEquals("Kickers Nordost", kim.get("api/v1/context.php").getJSONObject("identity").getString("team_name"))
        compose.onNode(isHeading() and hasText("Kickers Nordost")).assertExists()
        see("Die Änderung wurde gespeichert.")

        press(hasContentDescription("Einstufung für Tom Torwart"))
        press(hasText("Profi") and hasAnyAncestor(isPopup()))
        settle()
        // The menu label "Profi" is stored as category "pro", and the selector then shows the new
        // label.
        assertEquals("pro", member(kim, "Tom Torwart").getString("category"))
        compose.onNodeWithContentDescription("Einstufung für Tom Torwart").assert(hasText("Profi"))

        pick("Öffentliche Anzeige", "Nur einen Spitznamen veröffentlichen")
        compose.type("Spitzname des Spielorts", "Die Kickerbude")
        send("Heimspielort speichern")
        val team = team(kim).getJSONObject("team")
        // Comparing two pairs checks both venue fields in a single assertion.
        assertEquals("alias" to "Die Kickerbude", team.getString("venue_publication") to team.getString("public_venue"))

        compose.type("Öffentlicher Name", "Nina Neu")
        tick("Ich habe die Person informiert und trage ihren gewünschten Spielernamen ein.")
        send("Zum Kader hinzufügen")
        see("Nina Neu")
        assertEquals("player", member(kim, "Nina Neu").getString("role"))

        pick("Teammitglied", "Tom Torwart")
        compose.type("E-Mail", "tom@example.org")
        tick("Die Person weiß von der Einladung.")
        send("Einladung senden")
        see("Tom Torwart · Einladung offen")
        // The server records the open invitation as 1, matching the "Einladung offen" suffix in
        // the roster.
        assertEquals(1, member(kim, "Tom Torwart").getInt("invitation_open"))
    }

    @Test fun captainRegistersSeasonSwitchesSeasonTeamAndReloadsRoster() {
        val kim = start(CAPTAIN, CAPTAIN_PASSWORD)
        send("Team verwalten")
        // More than one editable field shows "Teamname", and the last one belongs to the season
        // registration form.
        compose.onAllNodes(hasSetTextAction() and hasText("Teamname")).onLast().performTextReplacement("Kickers Nord 27")
        send("Team anmelden")
        val seasons = team(kim).getJSONArray("teams").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("season") } }
        // After registration the team list holds three seasons, including Saison 2027, in exactly
        // this order.
        assertEquals(listOf("Saison 2026", "Saison 2027", "Saison 2025"), seasons)

        press(hasText("Saison:"))
        compose.onNode(hasText("Saison 2027") and hasAnyAncestor(isPopup())).assertExists()
        press(hasText("Saison 2025") and hasAnyAncestor(isPopup()))
        settle()
        // The season selector shows its label and the chosen season in one node. With the older
        // season selected, the name form is not offered.
        compose.onNode(hasText("Saison:") and hasText("Saison 2025")).assertExists()
        compose.onNodeWithText("Name speichern").assertDoesNotExist()

        // Adds a member to season team 11 directly on the server, so the roster on screen stays
        // stale until it is reloaded.
        LigaApi(kim).playerWrite(
            JSONObject().put("action", "add_member").put("season_team_id", "11").put("name", "Alt Star")
                .put("category", "normal").put("informed", true).put("notice_version", "2026-1"),
        )
        compose.onNodeWithText("Alt Star").assertDoesNotExist()
        send("Kader aktualisieren")
        see("Alt Star")
        compose.onNode(hasText("Saison:") and hasText("Saison 2025")).assertExists()
    }

    @Test fun newCaptainConfirmsNoticesBeforeManagingTheTeam() {
        // This account's team is season team 22, whose captain must confirm the notices before the
        // management forms appear.
        val bea = start("bande@example.org", "bande-pass")
        send("Team verwalten")
        compose.onNodeWithText("Datenschutz und Liga-Hinweise").assertExists()
        compose.onNodeWithText("Name speichern").assertDoesNotExist()
        tick("Ich habe die Datenschutz- und Liga-Hinweise gelesen.")
        send("Hinweise bestaetigen")
        see("Name speichern")
        compose.onNode(isHeading() and hasText("Bremer Bande")).assertExists()
        assertEquals(false, team(bea, "22").getBoolean("captain_ack_required"))
    }

    @Test fun advancedFunctionsUploadAndRemoveLogoRemoveMemberAndGrantRole() {
        val kim = start(CAPTAIN, CAPTAIN_PASSWORD)
        send("Team verwalten")
        send("Erweiterte Funktionen")
        // Writes a small local file, eight fixed bytes followed by the values 0 to 63, to hand to
        // the picker as the chosen logo.
        val png = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "logo.png")
            .apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(64) { it.toByte() }) }
        press(hasText("Logo auswählen"))
        // The pick request goes out as a GET_CONTENT intent that expects a result, and the shadow
        // answers it with the file's URI as if the user had chosen it.
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        see("Logo ausgewählt")
        tick("Ich darf dieses Bild", substring = true)
        send("Hochladen")
        see("Das Bild wurde veröffentlicht.")
        compose.onNodeWithText("Logo entfernen").assertExists()
        assertFalse(team(kim).getJSONObject("images").isNull("logo"))

        press(hasText("Logo entfernen"))
        see("Logo entfernen?")
        confirm("Entfernen")
        // Waits until the remove button is gone, so the screen reflects the removal before the
        // server is read.
        compose.waitForNoText("Logo entfernen", timeout = LONG)
        assertTrue(team(kim).getJSONObject("images").isNull("logo"))

        // Takes the third node labelled exactly "Entfernen", and the dialog text that follows
        // shows it belongs to Tom Torwart's row.
        press(hasText("Entfernen"), 2)
        see("Tom Torwart aus diesem Saisonkader entfernen?", true)
        confirm("Entfernen")
        compose.waitForNoText("Tom Torwart", timeout = LONG)
        assertNull(members(kim).firstOrNull { it.getString("name") == "Tom Torwart" })

        press(hasText("Rolle ändern"))
        see("Welche Rolle soll Pia Spielerin erhalten?")
        // Choosing "Spieler + Assistent" is stored as role "captain", after which only one "Rolle
        // ändern" button remains.
        confirm("Spieler + Assistent")
        assertEquals("captain", member(kim, "Pia Spielerin").getString("role"))
        assertEquals(1, compose.onAllNodesWithText("Rolle ändern").fetchSemanticsNodes().size)
    }

    @Test fun playerSavesProfileAndSharesTeamChangeLink() {
        val pia = start(PLAYER, PLAYER_PASSWORD)
        send("Einstellungen")
        send("Spielerprofil und Sichtbarkeit")
        compose.type("Spielername", "Pia Pfeil")
        // This option is saved as visibility "public" in the profile.
        tick("Auch öffentlich auf der Website")
        tick("Ich habe die Datenschutz- und Liga-Hinweise gelesen.")
        send("Speichern")
        see("Die Änderung wurde gespeichert.")
        val profile = pia.get("api/v1/players.php?view=player").getJSONObject("profile")
        assertEquals(listOf("Pia Pfeil", "public"), listOf(profile.getString("name"), profile.getString("visibility")))

        send("Teamwechsel-Link erstellen")
        see("Der Teamwechsel-Link wurde erstellt.")
        send("Link teilen")
        // Sharing goes through a chooser started from the application context, whose shadow
        // records it.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text must be the stub's team-change page, then "#", then exactly 43 letters,
        // digits, "_" or "-"; the link itself serves as the failure message.
        assertTrue(link, link.matches(Regex("https://127\\.0\\.0\\.1:${server.port}/teamwechsel\\.php#[A-Za-z0-9_-]{43}")))
    }

    @Test fun serverRefusalsShowTheirMessage() {
        val kim = start(CAPTAIN, CAPTAIN_PASSWORD)
        send("Team verwalten")
        pick("Teammitglied", "Tom Torwart")
        compose.type("E-Mail", "tom-at-example")
        tick("Die Person weiß von der Einladung.")
        send("Einladung senden")
        // The server rejects the address and the app shows its message, so no invitation is
        // recorded.
        see("Bitte eine gültige E-Mail-Adresse eingeben.")
        assertEquals(0, member(kim, "Tom Torwart").getInt("invitation_open"))
    }

    /**
     * Set only by start, so any test that touches the activity must call start first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start(email: String, password: String): Credentials {
        val credentials = server.saveSession(email, password)
        scenario = launchApp()
        return credentials
    }

    /** Clicks through the node's click action: position clicks missed off-screen nodes once a save had run. */
    private fun press(matcher: SemanticsMatcher, index: Int = 0) {
        // Waits until at least index + 1 matching nodes exist, for example three nodes for index
        // 2.
        compose.waitUntil(LONG) { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        // assertIsEnabled makes a disabled target fail here instead of receiving a click that has
        // no effect.
        compose.onAllNodes(matcher)[index].assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun pick(label: String, option: String) {
        // The clickable node with the label opens the dropdown. The option is then looked for only
        // inside the popup, so the same text elsewhere on screen is not matched.
        press(hasText(label) and hasClickAction())
        press(hasText(option) and hasAnyAncestor(isPopup()))
    }

    private fun see(text: String, substring: Boolean = false) = compose.waitForText(text, substring, LONG)

    /**
     * The app shows an indeterminate progress indicator while a request runs.
     */
    private val busy = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    /** Waits until the app is no longer busy (its progress bar is gone). */
    private fun settle() = compose.waitUntil(LONG) { compose.onAllNodes(busy).fetchSemanticsNodes().isEmpty() }

    private fun send(text: String) {
        // Settling first lets an earlier request finish before the click, and settling again waits
        // for the request this click starts.
        settle()
        press(hasText(text))
        settle()
    }

    private fun confirm(text: String) {
        // Matches only inside the dialog, because the same text, such as "Entfernen", also labels
        // buttons on the screen.
        press(hasText(text) and hasAnyAncestor(isDialog()))
        settle()
    }

    /** Clicks a row's checkbox or radio button: the semantics node just before the row's label. */
    private fun tick(label: String, substring: Boolean = false) {
        see(label, substring)
        val text = compose.onNodeWithText(label, substring).fetchSemanticsNode()
        val row = text.parent!!.children
        // Takes the sibling right before the label; if the label were the first child, the index
        // would be -1 and this would throw.
        val toggle = row[row.indexOfFirst { it.id == text.id } - 1]
        // The label is the failure message, naming the row whose node has no checkbox or radio
        // state.
        assertTrue(label, toggle.config.contains(SemanticsProperties.ToggleableState) || toggle.config.contains(SemanticsProperties.Selected))
        // Matching by semantics id clicks exactly that node.
        press(SemanticsMatcher("node ${toggle.id}") { it.id == toggle.id })
    }

    /**
     * Defaults to season team 21, the team read by every test here unless another id is given.
     */
    private fun team(who: Credentials, id: String = "21") = who.get("api/v1/players.php?view=team&season_team_id=$id")

    private fun members(who: Credentials) = objects(team(who).getJSONArray("members"))

    /**
     * first throws NoSuchElementException when no member has that name, which fails the test at
     * the read.
     */
    private fun member(who: Credentials, name: String) = members(who).first { it.getString("name") == name }
}
