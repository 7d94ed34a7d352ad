/*
 * Runs the app's start, sign-in and session flows under Robolectric against a fresh local stub
 * server for each test, which is closed after every test. Most tests seed a stored session through
 * the stub before launching, so the app opens signed in. They then drive the Compose screen by its
 * visible German texts. Each outcome is checked in the stored session (Vault), in the intents the
 * app started or in the scheduled jobs. Tests that need the activity itself keep the scenario that
 * launchApp returns.
 */
package de.telvarel.bremen

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartAndSessionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() = server.close()

    /**
     * The same text can appear both on the screen and in its confirmation dialog, as "Zugang
     * wechseln" does, so this matches only nodes inside a dialog.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun startsSignedOutWithTheSignInForm() {
        launchApp()
        compose.waitForText("Anmelden")
        // Without a saved session, the server field is prefilled with the build's configured
        // league server address.
        compose.onNodeWithText(BuildConfig.LEAGUE_SERVER).assertExists()
        compose.onNodeWithText("E-Mail-Adresse").assertExists()
        compose.onNodeWithText("Passwort").assertExists()
    }

    @Test fun savedSessionComesBackWithTheTeamOverview() {
        server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        launchApp()
        compose.waitForText("Kickers Nord")
        compose.onNodeWithText("Du bist Captain dieses Teams.").assertExists()
        compose.onNodeWithText("Bremer Bande – Kickers Nord").assertExists()
        compose.onNodeWithText("Wartet auf Bestätigung").assertExists()
        compose.onNodeWithText("Team verwalten").assertExists()
        compose.click("WhatsApp-Gruppe")
        // Tapping the group entry starts an activity whose data is the team's group link, and the
        // shadow application records that intent.
        assertEquals("https://chat.whatsapp.com/Kn7QwErTyUiOpAsDfGhJkL", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun signsInThroughTheForm() {
        launchApp()
        compose.waitForText("Anmelden")
        compose.type("Serveradresse", server.url)
        compose.type("E-Mail-Adresse", PLAYER)
        compose.type("Passwort", PLAYER_PASSWORD)
        compose.click("Anmelden")
        compose.waitForText("Du spielst in diesem Team.")
        compose.onNodeWithText("Team verwalten").assertDoesNotExist()
        // The vault keeps the server address typed into the form, here the stub's URL, not the
        // build default.
        assertEquals(server.url, Vault(app).load()!!.server)
    }

    @Test fun signInFailuresShowTheirMessageAndKeepTheInput() {
        launchApp()
        compose.waitForText("Anmelden")
        compose.type("E-Mail-Adresse", CAPTAIN)
        compose.type("Passwort", "falsch")
        // Each pass replaces only the server address. The first pass sends the wrong password to
        // the stub, the second uses plain HTTP on the same port and the third uses port 1, where
        // nothing listens; each expects its own message.
        for ((address, message) in listOf(
            server.url to "E-Mail-Adresse oder Passwort ist falsch.",
            "http://127.0.0.1:${server.port}/" to "Die Serveradresse muss HTTPS verwenden.",
            "https://127.0.0.1:1/" to "Der Server ist nicht erreichbar. Bitte prüfe die Verbindung.",
        )) {
            compose.type("Serveradresse", address)
            compose.click("Anmelden")
            compose.waitForText(message)
        }
        // The typed e-mail survives all three failures, and none of them stores a session.
        compose.onNodeWithText(CAPTAIN).assertExists()
        assertNull(Vault(app).load())
    }

    @Test fun failedLoadOffersToLoadAgain() {
        server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        // Closing the stub before launch makes the first load fail with the unreachable message,
        // and the new stub on the same port then answers the retry.
        server.close()
        launchApp()
        compose.waitForText("Der Server ist nicht erreichbar. Bitte prüfe die Verbindung.")
        StubServer(server.port).use {
            compose.click("Erneut laden")
            // The restarted stub has forgotten the token, so its answer proves the second request.
            compose.waitForText("Bitte melde dich erneut an.")
        }
    }

    @Test fun notificationSwitchAndTapReloadTheOverview() {
        // The credentials are kept so the test can later change server data directly through
        // LigaApi.
        val credentials = server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        val scenario = launchApp()
        compose.waitForText("Kickers Nord")
        compose.click("Einstellungen")
        // The settings screen holds a single toggleable node, the notification switch, and
        // switching it on first requests the notification permission.
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        // The host's part of the system dialog: the user allows the request.
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.waitForIdle()
        assertTrue(ResultNotifications.enabled(app))
        // With the permission granted, enabling schedules two jobs; switching off later must leave
        // none.
        assertEquals(2, app.getSystemService(JobScheduler::class.java).allPendingJobs.size)
        // Renames the team on the server without going through the app, so the new name can only
        // appear if the tap reloads the overview.
        LigaApi(credentials).playerWrite(JSONObject().put("action", "rename_team").put("season_team_id", "21").put("name", "Kickers Nordost"))
        // The host's part of a notification tap: the intent reaches the running activity.
        scenario.onActivity {
            // onNewIntent is protected in Activity, so it is called by reflection, with the extra
            // that a notification tap carries.
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(it, Intent(app, MainActivity::class.java).putExtra("open_pending_results", true))
        }
        compose.waitForText("Kickers Nordost")
        // With no switch on screen, the tap has left settings and shows the overview.
        compose.onNode(isToggleable()).assertDoesNotExist()
        compose.click("Einstellungen")
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertTrue(!ResultNotifications.enabled(app))
        assertEquals(0, app.getSystemService(JobScheduler::class.java).allPendingJobs.size)
    }

    @Test fun switchingAccountClearsTheSession() {
        server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        launchApp()
        compose.waitForText("Kickers Nord")
        compose.click("Einstellungen")
        compose.click("Zugang wechseln")
        compose.waitForText("Zugang wechseln?")
        dialogButton("Zugang wechseln").performClick()
        compose.waitForText("Anmelden")
        assertNull(Vault(app).load())
    }

    @Test fun deletingTheAccountNeedsTheWebsitePassword() {
        server.saveSession(PLAYER, PLAYER_PASSWORD)
        launchApp()
        compose.waitForText("Kickers Nord")
        compose.click("Einstellungen")
        compose.click("Zugang verwalten")
        compose.click("Zugang löschen")
        compose.waitForText("Profil endgültig löschen?")
        // The delete button stays disabled until a password has been typed.
        dialogButton("Endgültig löschen").assertIsNotEnabled()
        compose.type("Website-Passwort", "falsch")
        dialogButton("Endgültig löschen").performClick()
        compose.waitForText("Das Passwort ist falsch.", substring = true)
        // A wrong password leaves the account and the stored session in place.
        assertNotNull(Vault(app).load())
        compose.type("Website-Passwort", PLAYER_PASSWORD)
        dialogButton("Endgültig löschen").performClick()
        compose.waitForText("Dein Zugang wurde gelöscht.")
        compose.onNodeWithText("Anmelden").assertExists()
        assertNull(Vault(app).load())
        // After deletion the same login is refused; if the login succeeded, refused would be null
        // and the cast would fail the test.
        val refused = runCatching { LigaApi(Credentials(server.url, "")).login(PLAYER, PLAYER_PASSWORD) }.exceptionOrNull()
        assertEquals(401, (refused as ApiFailure).status)
    }
}
