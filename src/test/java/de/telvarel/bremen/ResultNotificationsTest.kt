/*
 * Checks ResultNotifications against the stub server started on port 443. It grants the
 * notification permission, saves a captain session, enables the feature and then calls check
 * directly. Robolectric's shadow NotificationManager records each posted notification, so its text
 * and tap intent can be read back. check must post once for a newly pending result, stay silent
 * when nothing changed, and post the new count after another result arrives.
 */
package de.telvarel.bremen

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ResultNotificationsTest {
    // ResultNotifications polls only https://verband.example/; the test hosts file points it here.
    private val server = StubServer(443)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @After fun stop() = server.close()

    /**
     * Reads each notification's text extra, the key that Notification.EXTRA_TEXT names.
     */
    private fun shown() = shadowOf(notifications).allNotifications.map { it.extras.getString("android.text") }

    /**
     * The first check finds one result to confirm. After cancelAll, a second check posts nothing,
     * since that result was already reported. Once the opposing team submits a second result, the
     * next check reports a count of 2.
     */
    @Test fun notifiesOncePerNewPendingResult() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.saveSession(CAPTAIN, CAPTAIN_PASSWORD)
        assertTrue(ResultNotifications.enable(app))
        ResultNotifications.check(app)
        assertEquals(listOf("Ein Ergebnis wartet auf deine Bestätigung."), shown())
        // The saved intent behind the notification's PendingIntent is what a tap would start.
        val tap = shadowOf(shadowOf(notifications).allNotifications.single().contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("open_pending_results", false))

        notifications.cancelAll()
        ResultNotifications.check(app)
        assertEquals(emptyList<String>(), shown())

        // The opposing team signs in through LigaApi with an empty token first, as saveSession
        // does.
        val opponent = Credentials(server.url, LigaApi(Credentials(server.url, "")).login("bande@example.org", "bande-pass"))
        val game = JSONObject().put("own1", "2201").put("own2", "2202").put("opp1", "Kim Kapitän").put("opp2", "Pia Spielerin")
            .put("own_goals", "6").put("opp_goals", "2")
        // A fresh request_id makes the server store this as a new result waiting for the captain's
        // confirmation.
        LigaApi(opponent).write(
            JSONObject().put("action", "submit").put("season_id", "2").put("opponent_id", "21").put("played_on", "2026-05-02")
                .put("home_side", "own").put("request_id", newRequestId()).put("games", JSONArray().put(game)).toString()
        )
        ResultNotifications.check(app)
        assertEquals(listOf("2 Ergebnisse warten auf deine Bestätigung."), shown())
    }
}
