/*
 * UI tests for submitting a result, the outbox kept in Vault, and disputing or confirming results
 * that wait on the captain. Each test saves a captain session on the stub server and launches the
 * app. After acting, it compares what the app shows with the server's fixtures from the context
 * endpoint and with the vault's pending and pendingRejected fields. newFixtures counts fixtures
 * with ids above 504 as created by the test. offline makes every HTTPS connection fail, to reach
 * the path where the outbox is kept for a retry.
 */
package de.telvarel.bremen

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResultsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A fresh stub per test instance, so fixtures from one test never show up in another.
     */
    private val server = StubServer()
    /**
     * Reads the same preferences the app writes, so assertions see exactly what the app persisted.
     */
    private val vault = Vault(ApplicationProvider.getApplicationContext<Context>())
    /**
     * Only the start of the notice, matched with substring = true.
     */
    private val accepted = "Das Ergebnis wurde eingereicht"

    @After fun stop() = server.close()

    /**
     * Fills the opponent, the second radio button, the date and two doubles, adds a third double
     * and removes it again, then submits. The server must store one fixture with exactly two
     * games, and the vault must hold no outbox.
     */
    @Test fun resultAgainstChosenOpponentIsAccepted() {
        val session = start()
        compose.click("Partie eintragen")
        compose.choose("Gegnerisches Team", "Weserkicker")
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].scrollAndClick()
        fill("Spieltag (JJJJ-MM-TT)", "2026-05-02")
        double(0, "Kim Kapitän", "Pia Spielerin", "Wim Weser", "Wiebke Weser", "6", "3")
        compose.click("Weiteres Doppel hinzufügen")
        double(1, "Tom Torwart", "Ole Offensiv", "Wim Weser", "Wiebke Weser", "4", "6")
        compose.click("Weiteres Doppel hinzufügen")
        // Adding then removing a double checks that the removed row is not sent, so two games
        // reach the server.
        compose.click("Letztes Doppel entfernen")
        compose.click("Tastatur schließen")
        compose.click("Ergebnis einreichen")
        compose.waitForText(accepted, substring = true)
        compose.waitForText("Wim Weser / Wiebke Weser  3:6  Kim Kapitän / Pia Spielerin")
        val fixture = newFixtures(session).single()
        assertEquals("Weserkicker", fixture.getString("a_name"))
        assertEquals("2026-05-02", fixture.getString("played_on"))
        assertEquals(2, fixture.getJSONArray("games").length())
        assertNull(vault.load()!!.pending)
    }

    /**
     * A 5:4 double is refused with a per-double message, and the outbox is marked rejected.
     * Editing restores the form with the sent values; after the goals are corrected, resending is
     * accepted, the chosen pairing leaves the context's pairing list and the outbox is cleared.
     */
    @Test fun refusedPairingResultShowsMessageAndCanBeEditedAndSentAgain() {
        val session = start()
        compose.click("Partie eintragen")
        compose.choose("Paarung", "Kickers Nord – Bremer Bande")
        double(0, "Kim Kapitän", "Pia Spielerin", "Ben Bande", "Bo Bande", "5", "4")
        compose.click("Ergebnis einreichen")
        compose.waitForText("Doppel 1: Eine Seite muss genau 6 Tore erreichen.")
        compose.waitForText("Die Liga hat das eingereichte Ergebnis abgelehnt.")
        assertTrue(vault.load()!!.pendingRejected)
        compose.click("Eingabe bearbeiten")
        compose.waitForText("Kickers Nord – Bremer Bande")
        compose.onNode(hasSetTextAction() and hasText("Gegner 1")).assert(hasText("Ben Bande"))
        compose.onNode(hasSetTextAction() and hasText("Tore Dein Team")).assert(hasText("5"))
        fill("Tore Dein Team", "6")
        compose.click("Ergebnis einreichen")
        compose.waitForText(accepted, substring = true)
        val fixture = newFixtures(session).single()
        assertEquals("Kickers Nord" to "Bremer Bande", fixture.getString("a_name") to fixture.getString("b_name"))
        // Zero matching entries means pairing 701 is no longer offered once its result is stored.
        assertEquals(0, session.get("api/v1/context.php").getJSONArray("pairings").let { p ->
            (0 until p.length()).count { p.getJSONObject(it).getString("pairing_id") == "701" }
        })
        assertNull(vault.load()!!.pending)
    }

    /**
     * A rejected outbox saved before launch is shown but not sent again, and new results can still
     * be entered. Discarding clears both vault fields, and no fixture appears.
     */
    @Test fun rejectedOutboxIsNotResentOnStartAndCanBeDiscarded() {
        val session = server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        vault.save(session.copy(pending = submission("start-rejected", "23", "2101", "2102"), pendingRejected = true))
        launchApp()
        compose.waitForText("Die Liga hat das eingereichte Ergebnis abgelehnt.")
        compose.onNodeWithText("Partie eintragen").assertIsEnabled()
        compose.click("Verwerfen")
        compose.waitForNoText("Die Liga hat das eingereichte Ergebnis abgelehnt.")
        assertNull(vault.load()!!.pending)
        assertFalse(vault.load()!!.pendingRejected)
        assertTrue(newFixtures(session).isEmpty())
    }

    /**
     * Submitting while offline keeps the outbox, not marked rejected, and blocks new entries until
     * it is resolved. The test writes the stored payload straight to the server, then retries from
     * the app; the server must end with a single new fixture.
     */
    @Test fun unreachableServerKeepsOutboxAndRetryCreatesOneFixture() {
        val session = start()
        compose.click("Partie eintragen")
        compose.choose("Gegnerisches Team", "Bremer Bande")
        double(0, "Kim Kapitän", "Pia Spielerin", "Ben Bande", "Bo Bande", "6", "3")
        offline {
            compose.click("Ergebnis einreichen")
            compose.waitForText("Der Server ist nicht erreichbar. Bitte prüfe die Verbindung.")
        }
        compose.waitForText("Einreichung erneut versuchen")
        compose.onNodeWithText("Partie eintragen").assertIsNotEnabled()
        val outbox = vault.load()!!
        assertNotNull(outbox.pending)
        assertFalse(outbox.pendingRejected)
        // The lost attempt did reach the server after all: the retry must carry the same request_id.
        LigaApi(session).write(outbox.pending!!)
        compose.click("Einreichung erneut versuchen")
        compose.waitForText(accepted, substring = true)
        compose.waitForNoText("Einreichung erneut versuchen")
        // One fixture although the payload reached the server twice, because both sends carry the
        // stored request_id.
        assertEquals(1, newFixtures(session).size)
        assertNull(vault.load()!!.pending)
    }

    /**
     * An outbox saved before launch, not marked rejected, is sent without any tap and cleared once
     * accepted.
     */
    @Test fun savedOutboxIsSentOnStart() {
        val session = server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        vault.save(session.copy(pending = submission("start-open", "23", "2101", "2102")))
        launchApp()
        compose.waitForText(accepted, substring = true)
        compose.waitForText("Kim Kapitän / Pia Spielerin  6:2  Wim Weser / Wiebke Weser")
        assertEquals("Kickers Nord", newFixtures(session).single().getString("a_name"))
        assertNull(vault.load()!!.pending)
    }

    /**
     * A dispute button stays disabled until its own reason field is filled; filling the first
     * field leaves the second button disabled. After the dispute, one confirm button remains and
     * is used. The server must show the older fixture confirmed and the new one disputed.
     */
    @Test fun pendingResultsAreDisputedAndConfirmed() {
        // Bremer Bande submits a second result for Kickers Nord; it is listed before 504 (later date).
        val bande = Credentials(server.url, LigaApi(Credentials(server.url, "")).login("bande@example.org", "bande-pass"))
        LigaApi(bande).write(submission("bande-1", "21", "2201", "2202", "2026-04-20"))
        val session = start()
        val dispute = { compose.onAllNodesWithText("Ergebnis beanstanden") }
        compose.waitForText("Grund der Beanstandung")
        dispute()[0].assertIsNotEnabled()
        fill("Grund der Beanstandung", "Falsche Spieler", 0)
        dispute()[1].assertIsNotEnabled()
        dispute()[0].assertIsEnabled().scrollAndClick()
        compose.waitForText("Das Ergebnis wurde beanstandet.")
        compose.waitForText("Beanstandet")
        assertEquals(1, compose.onAllNodesWithText("Ergebnis bestätigen").fetchSemanticsNodes().size)
        compose.click("Ergebnis bestätigen")
        compose.waitForText("Das Ergebnis wurde bestätigt.")
        compose.waitForNoText("Ergebnis bestätigen")
        // Three "Bestätigt" nodes must be visible after the confirm; the count is the stub seed's.
        assertEquals(3, compose.onAllNodesWithText("Bestätigt").fetchSemanticsNodes().size)
        val status = fixtures(session).associate { it.getString("id") to it.getString("status") }
        assertEquals("confirmed", status["504"])
        assertEquals("disputed", status[newFixtures(session).single().getString("id")])
    }

    /**
     * Waiting for the entry button means the home screen has loaded with the saved session.
     */
    private fun start(): Credentials = server.saveSession(CAPTAIN, CAPTAIN_PASSWORD).also {
        launchApp()
        compose.waitForText("Partie eintragen")
    }

    private fun fixtures(session: Credentials) = objects(session.get("api/v1/context.php").getJSONArray("fixtures"))

    /**
     * Ids above 504 are treated as fixtures the test created; toInt throws on an id that is not
     * numeric.
     */
    private fun newFixtures(session: Credentials) = fixtures(session).filter { it.getString("id").toInt() > 504 }

    /**
     * index picks among fields with the same label, one per double row; a failed scroll is ignored
     * when no scrolling parent exists.
     */
    private fun fill(label: String, value: String, index: Int = 0) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[index].also { runCatching { it.performScrollTo() } }
            .performTextReplacement(value)

    /**
     * Opens the index-th dropdown with this label, then clicks the last node with the option's
     * text.
     */
    private fun pick(label: String, option: String, index: Int) {
        compose.onAllNodesWithText(label)[index].scrollAndClick()
        compose.waitForIdle()
        compose.onAllNodesWithText(option).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForIdle()
    }

    /**
     * Own players come from dropdowns; opponent names and goals are typed into text fields of row
     * index.
     */
    private fun double(index: Int, own1: String, own2: String, opp1: String, opp2: String, goals: String, against: String) {
        pick("Dein Spieler 1", own1, index)
        pick("Dein Spieler 2", own2, index)
        fill("Gegner 1", opp1, index)
        fill("Gegner 2", opp2, index)
        fill("Tore Dein Team", goals, index)
        fill("Tore Gegner", against, index)
    }

    /**
     * One double won 6:2. The opposing pair's names depend on whether the opponent id is 21, so
     * they match that team's players.
     */
    private fun submission(requestId: String, opponent: String, own1: String, own2: String, playedOn: String = "2026-05-09") =
        JSONObject().put("action", "submit").put("season_id", "2").put("opponent_id", opponent).put("played_on", playedOn)
            .put("home_side", "own").put("request_id", requestId).put("games", JSONArray().put(
                JSONObject().put("own1", own1).put("own2", own2).put("own_goals", "6").put("opp_goals", "2")
                    .put("opp1", if (opponent == "21") "Kim Kapitän" else "Wim Weser")
                    .put("opp2", if (opponent == "21") "Pia Spielerin" else "Wiebke Weser"),
            )).toString()

    /** Runs block while every HTTPS connection is refused, as if the server were down. */
    private fun offline(block: () -> Unit) {
        // Kept so the finally block restores trust in the stub certificate even when block throws.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(object : SSLSocketFactory() {
            // Every socket creation throws ConnectException, as a server that refuses connections
            // would cause.
            private fun refuse(): Nothing = throw ConnectException("Connection refused")
            override fun getDefaultCipherSuites() = emptyArray<String>()
            override fun getSupportedCipherSuites() = emptyArray<String>()
            override fun createSocket(): Socket = refuse()
            override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket = refuse()
            override fun createSocket(host: String?, port: Int): Socket = refuse()
            override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int): Socket = refuse()
            override fun createSocket(host: InetAddress?, port: Int): Socket = refuse()
            override fun createSocket(host: InetAddress?, port: Int, local: InetAddress?, localPort: Int): Socket = refuse()
        })
        try { block() } finally { HttpsURLConnection.setDefaultSSLSocketFactory(trusted) }
    }
}
