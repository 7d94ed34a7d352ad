package de.telvarel.bremen

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

/**
 * The stub league server (stubs/league_server.py) on a free port (or the one given), fresh from
 * its seed; the app's HTTPS connections trust its certificate while it runs.
 */
class StubServer(requestedPort: Int = 0) : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/league_server.py", "--port", "$requestedPort", "--exit-on-eof")
        .redirectError(ProcessBuilder.Redirect.appendTo(File("target/stub-server.log")))
        .start()
    val port = process.inputStream.bufferedReader().readLine()?.removePrefix("LISTENING ")?.trim()?.toInt()
        ?: error("The stub server did not start; see target/stub-server.log")
    val url = if (port == 443) "https://verband.example/" else "https://127.0.0.1:$port/"
    private val previous = trustStubCertificate()

    /** Signs in through the app's own LigaApi and keeps the session in the app's vault. */
    fun saveSession(email: String, password: String): Credentials {
        val credentials = Credentials(url, LigaApi(Credentials(url, "")).login(email, password))
        Vault(ApplicationProvider.getApplicationContext<Context>()).save(credentials)
        return credentials
    }

    override fun close() {
        launched.forEach { it.close() }
        launched.clear()
        HttpsURLConnection.setDefaultSSLSocketFactory(previous)
        process.outputStream.close()
        process.destroy()
        process.waitFor()
    }
}

/** Lets the app's HTTPS connections trust the stub server's certificate; returns the factory it replaces. */
fun trustStubCertificate(): SSLSocketFactory {
    val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
    val certificate = File("stubs/cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
    val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("stub", certificate) }
    val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
    HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    return previous
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts the app; StubServer.close closes it again, so no activity outlives its test. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

const val CAPTAIN = "captain@example.org"
const val CAPTAIN_PASSWORD = "captain-pass"
const val PLAYER = "spieler@example.org"
const val PLAYER_PASSWORD = "spieler-pass"

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 20_000) {
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeout: Long = 20_000) {
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
}

/** Scrolls the node into view where it sits in a scrolling column, then clicks it. */
fun SemanticsNodeInteraction.scrollAndClick(): SemanticsNodeInteraction {
    runCatching { performScrollTo() }
    return performClick()
}

fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onNodeWithText(text, substring).scrollAndClick()
    waitForIdle()
}

fun ComposeTestRule.type(label: String, value: String) {
    onNode(hasSetTextAction() and hasText(label)).also { runCatching { it.performScrollTo() } }.performTextReplacement(value)
}

/** Opens a Choice by its label and picks an option. */
fun ComposeTestRule.choose(label: String, option: String) {
    click(label)
    onAllNodesWithText(option).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    waitForIdle()
}

/** A GET on the stub server, with the session's token, for checking what a job left there. */
fun Credentials.get(path: String): JSONObject {
    val connection = java.net.URL(server + path).openConnection() as HttpsURLConnection
    connection.setRequestProperty("Authorization", "Bearer $token")
    return connection.inputStream.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
}
