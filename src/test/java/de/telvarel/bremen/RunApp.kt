package de.telvarel.bremen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app against a running league server and prints its screen (README, "Start the app");
 * not part of the test run.
 */
@RunWith(AndroidJUnit4::class)
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        trustStubCertificate()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Anmelden")
        compose.type("Serveradresse", System.getProperty("liga.server", "https://127.0.0.1:8443/"))
        System.getProperty("liga.email")?.let { email ->
            compose.type("E-Mail-Adresse", email)
            compose.type("Passwort", System.getProperty("liga.password").orEmpty())
            compose.click("Anmelden")
            runCatching { compose.waitForText("Partien") }
        }
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
