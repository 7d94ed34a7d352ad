package de.telvarel.bremen

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartAndSessionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @After fun stop() = server.close()

    @Test fun startsSignedOutWithTheSignInForm() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Anmelden")
        compose.onNodeWithText(BuildConfig.LEAGUE_SERVER).assertIsDisplayed()
        compose.onNodeWithText("E-Mail-Adresse").assertIsDisplayed()
    }
}
