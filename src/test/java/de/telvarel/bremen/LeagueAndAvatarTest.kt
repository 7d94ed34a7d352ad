/*
 * Drives the whole app under Robolectric against a stub league server created per test instance
 * and closed after each test. Tests act through the Compose semantics tree. For screens that embed
 * a WebView, they find the view in the activity's window and read it through its Robolectric
 * shadow: last loaded URL, evaluated JavaScript and the app's WebViewClient. page() plays the
 * WebView host: it hands a made-up main-frame GET to the client's shouldInterceptRequest, so what
 * the app serves or refuses is checked without a browser. Every test must launch the activity
 * first, because webView() reads the scenario that launch() sets.
 */
package de.telvarel.bremen

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * shadowOf below needs Robolectric behind the AndroidJUnit4 runner, so framework classes such as
 * WebView run on the JVM.
 */
@RunWith(AndroidJUnit4::class)
class LeagueAndAvatarTest {
    /**
     * The empty rule starts no activity; launchApp does, and the rule finds whatever Compose
     * content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A var because one test closes this server and starts another on the same port; stop() then
     * closes whichever instance is current.
     */
    private var server = StubServer()
    /**
     * Set only by launch(); webView() throws if a test reaches it without launching.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Closing the server also closes every activity started through launchApp and restores the
     * previous default SSL socket factory.
     */
    @After fun stop() = server.close()

    /**
     * A guest sets only the server address. Changing the season must reorder the standings.
     * Tapping a team loads its profile page, which shows the season and anonymous entries but not
     * a player name that a signed-in test finds on a team page. Player pages and API paths are
     * refused, and going back closes the web view.
     */
    @Test fun guestEntersServerSeesStandingsPerSeasonAndOpensTeamProfile() {
        openLeagueAsGuest()
        // Waiting for text that only the loaded table shows keeps assertOrder from running before
        // the standings arrive.
        compose.waitForText("16:10")
        assertOrder("Kickers Nord", "Bremer Bande", "Weserkicker")
        compose.choose("Saison", "Saison 2025")
        compose.waitForText("21:17")
        assertOrder("Kickers Nord", "Weserkicker", "Bremer Bande")

        tap(compose.onNodeWithText("Kickers Nord"))
        val view = webView()
        assertEquals("${server.url}teamprofil.php?saisonteam=11", shadowOf(view).lastLoadedUrl)
        // The page is fetched through the app's client, as the WebView would fetch it, so status
        // and body come from the app's handling.
        val (status, html) = page(view, shadowOf(view).lastLoadedUrl)
        assertEquals(200, status)
        assertTrue(html.contains("Kickers Nord") && html.contains("Saison 2025") && html.contains("Anonym"))
        assertFalse(html.contains("Tom Torwart"))
        assertEquals(404, page(view, "${server.url}liga.php?tab=spieler&spieler=102").first)
        // Even as a main-frame GET, an API path gets a text/plain refusal instead of the JSON the
        // server would send.
        val refused = shadowOf(view).webViewClient.shouldInterceptRequest(view, Get("${server.url}api/v1/context.php"))!!
        assertEquals("text/plain", refused.mimeType)
        assertEquals("Die Ansicht ist gerade nicht verfügbar.", refused.data.readBytes().toString(Charsets.UTF_8))

        compose.click("‹ Zurück")
        compose.waitForText("Weserkicker")
        // No back control left means the web view layer is gone, not just covered.
        compose.onAllNodesWithText("‹ Zurück").assertCountEquals(0)
    }

    /**
     * With a saved session the league screen asks for no server address. The player page URL
     * carries the season. A second team page shows a name that the guest test finds hidden, so the
     * session's token reaches those page requests.
     */
    @Test fun signedInTableUsesSessionServerAndSendsTokenForPlayerPage() {
        server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        launch()
        nav("Liga")
        compose.waitForText("16:10")
        compose.onAllNodesWithText("Serveradresse").assertCountEquals(0)
        tap(compose.onNodeWithContentDescription("Captain-Profil von Bea Bande"))
        val view = webView()
        assertEquals("${server.url}liga.php?tab=spieler&saison=2&spieler=105", shadowOf(view).lastLoadedUrl)
        assertTrue(page(view, shadowOf(view).lastLoadedUrl).second.contains("Bea Bande"))
        val (status, html) = page(view, "${server.url}teamprofil.php?saisonteam=21")
        assertEquals(200, status)
        assertTrue(html.contains("Tom Torwart"))
    }

    /**
     * The own statistics row is listed first, then the others in the asserted order. A name seen
     * on a team page is not listed, and the note on anonymous appearances is shown.
     */
    @Test fun playerStatisticsShowOwnRowFirstAndOpenPlayerPage() {
        server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        launch()
        nav("Liga")
        compose.click("Spielerstatistiken")
        compose.waitForText("Meine Statistik")
        assertOrder("Meine Statistik", "Wiebke Weser", "Wim Weser", "Pia Spielerin", "Ben Bande", "Bea Bande")
        compose.onAllNodesWithText("Tom Torwart").assertCountEquals(0)
        compose.onNodeWithText("Anonyme Einsätze werden ohne Einzelwerte geführt.").assertExists()

        tap(compose.onNodeWithText("Pia Spielerin"))
        val view = webView()
        assertEquals("${server.url}liga.php?tab=spieler&saison=2&spieler=102", shadowOf(view).lastLoadedUrl)
        val (status, html) = page(view, shadowOf(view).lastLoadedUrl)
        assertEquals(200, status)
        assertTrue(html.contains("Pia Spielerin") && html.contains("Einsätze"))
    }

    /**
     * Guests get a sign-in notice instead of statistics. The rules page is embedded without a
     * season parameter until another season is chosen in the table; after that it carries saison=1
     * and shows that season's text, not the default rule sentence.
     */
    @Test fun rulesTabEmbedsRulesPageAndGuestsGetStatisticsNotice() {
        openLeagueAsGuest()
        compose.click("Spielerstatistiken")
        compose.waitForText("Melde dich mit deinem Ligazugang an, um die freigegebenen Spielerstatistiken zu sehen.")
        compose.click("Regeln")
        var view = webView()
        assertEquals("${server.url}liga.php?tab=regeln", shadowOf(view).lastLoadedUrl)
        assertTrue(page(view, shadowOf(view).lastLoadedUrl).second.contains("Das Heimteam stellt den Tisch."))

        compose.click("Tabelle")
        compose.choose("Saison", "Saison 2025")
        compose.click("Regeln")
        view = webView()
        assertEquals("${server.url}liga.php?tab=regeln&saison=1", shadowOf(view).lastLoadedUrl)
        val html = page(view, shadowOf(view).lastLoadedUrl).second
        assertTrue(html.contains("Saison 2025") && !html.contains("Heimteam"))
    }

    /**
     * The save button stays disabled until the editor page has finished loading. Clicking it runs
     * JavaScript that collects the data-avatar-select fields. The test then feeds the script's
     * result back and checks on the server, with the session token, that each chosen value is
     * stored as selected.
     */
    @Test fun signedInAvatarSavesTheEditorsChoice() {
        val credentials = server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        launch()
        nav("Avatar")
        val view = webView()
        compose.waitForText("Avatar speichern")
        compose.onNodeWithText("Avatar speichern").assertIsNotEnabled()
        // The shadow WebView does not run page loads, so the test reports the finish itself, on
        // the UI thread and with the base URL the app loads the editor under.
        compose.runOnUiThread { shadowOf(view).webViewClient.onPageFinished(view, "https://avatar.invalid/") }
        compose.onNodeWithText("Avatar speichern").assertIsEnabled().performClick()
        compose.waitForIdle()
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("data-avatar-select"))
        compose.runOnUiThread {
            // This string stands in for the value evaluateJavascript would deliver: a JSON object
            // mapping each field to its option.
            shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("""{"skin":"dunkel","hair":"lang","shirt":"gelb"}""")
        }
        compose.waitForText("Avatar gespeichert.")
        val html = credentials.get("api/v1/avatar.php").getString("html")
        listOf("dunkel", "lang", "gelb").forEach { assertTrue(html.contains("""value="$it" selected""")) }
    }

    /**
     * The server port is kept but nothing listens on it, so opening the generator shows the
     * unreachable message. After a server is restarted on that port, reloading puts the editor
     * HTML into the WebView under the avatar base URL. A guest then gets a sign-in hint and no
     * save button.
     */
    @Test fun unreachableAvatarServerShowsItsMessageAndReloads() {
        val port = server.port
        server.close()
        launch()
        nav("Avatar")
        compose.type("Serveradresse", "https://127.0.0.1:$port/")
        compose.click("Avatar-Generator öffnen")
        compose.waitForText("Der Server ist nicht erreichbar. Bitte prüfe die Verbindung.")
        // Same port as the address already typed, so "Erneut laden" reaches a running server
        // without retyping.
        server = StubServer(port)
        compose.click("Erneut laden")
        compose.waitForText("Melde dich an, um deinen Avatar zu speichern.")
        compose.onAllNodesWithText("Der Server ist nicht erreichbar. Bitte prüfe die Verbindung.").assertCountEquals(0)
        val loaded = shadowOf(webView()).lastLoadDataWithBaseURL
        assertEquals("https://avatar.invalid/", loaded.baseUrl)
        assertTrue(loaded.data.contains("data-avatar-select"))
        compose.onAllNodesWithText("Avatar speichern").assertCountEquals(0)
    }

    private fun launch() {
        scenario = launchApp()
    }

    /**
     * The guest path: no session in the vault, only the stub server's URL typed and saved.
     */
    private fun openLeagueAsGuest() {
        launch()
        nav("Liga")
        compose.type("Serveradresse", server.url)
        compose.click("Server speichern")
    }

    /** Bottom navigation; it is disabled while the app is busy. */
    private fun nav(label: String) {
        // waitUntil throws after 20 seconds if no enabled item with this label appears.
        val item = hasText(label) and hasClickAction() and isEnabled()
        compose.waitUntil(20_000) { compose.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(item).performClick()
        compose.waitForIdle()
    }

    /** Table cells sit in a horizontal scroller inside the page's vertical one, which performScrollTo can't reach. */
    private fun tap(node: SemanticsNodeInteraction) {
        // Sends the OnClick action straight to the node, so the node need not be scrolled on
        // screen.
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun assertOrder(vararg texts: String) {
        // Compares each text's top edge in root coordinates; tops [10, 50, 90] pass, [10, 90, 50]
        // fail. fetchSemanticsNode throws unless exactly one node has the text.
        val tops = texts.map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
    }

    /**
     * Depth-first over the view tree; returns the first WebView in child order, or null if none.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /**
     * The WebView only appears once its screen is composed, so this polls the activity's decor
     * view for up to 20 seconds; onActivity runs the search on the main thread.
     */
    private fun webView(): WebView {
        var found: WebView? = null
        compose.waitUntil(20_000) {
            scenario.onActivity { found = findWebView(it.window.decorView) }
            found != null
        }
        return found!!
    }

    /** The host's part: the app's WebViewClient answers a main-frame GET; returns status and body. */
    private fun page(view: WebView, url: String): Pair<Int, String> {
        // The !! fails the test if the client returns null, which would leave the request to the
        // network.
        val response = shadowOf(view).webViewClient.shouldInterceptRequest(view, Get(url))!!
        return response.statusCode to response.data.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * Always a main-frame GET with no headers, so anything the request carries, such as a token,
     * comes from the app's client.
     */
    private class Get(private val address: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(address)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
