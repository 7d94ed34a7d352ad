/*
 * Keeps an opt-in background check for results awaiting the user's confirmation. enable schedules
 * a persisted 15-minute periodic job and an immediate one-off job, and each finished one-off run
 * asks scheduleNext for another five minutes later. check fetches the pending ids, compares them
 * with the ids stored as seen in private preferences, and posts a single notification when any id
 * is new. The enabled flag and the seen set share one preferences file, which disable clears along
 * with both jobs and the notification. scheduleNext and check return early once enabled is false.
 */
package de.telvarel.bremen

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import org.json.JSONException

object ResultNotifications {
	/**
	 * The job ids and the notification id. ResultNotificationJob tells the one-off run by INITIAL_JOB.
	 */
	private const val PERIODIC_JOB = 73121
	internal const val INITIAL_JOB = 73122
	private const val NOTIFICATION_ID = 73123
	private const val CHANNEL = "result-confirmations"
	private const val PREFS = "result-notifications"

	private fun prefs(context: Context): SharedPreferences {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
	}

	fun enabled(context: Context): Boolean {
		return prefs(context).getBoolean("enabled", false)
	}

	/**
	 * Requires the app-level notification switch; from API 33 the runtime POST_NOTIFICATIONS grant
	 * is also needed.
	 */
	fun permitted(context: Context): Boolean {
		return context.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
			(Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
				Manifest.permission.POST_NOTIFICATIONS
			) == PackageManager.PERMISSION_GRANTED)
	}

	fun enable(context: Context): Boolean {
		if (!permitted(context)) return false
		val jobs = context.getSystemService(JobScheduler::class.java)
		val component = ComponentName(context, ResultNotificationJob::class.java)
		// Report failure when the periodic job cannot be scheduled.
		val info = JobInfo.Builder(PERIODIC_JOB, component)
			.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
			.setPeriodic(15 * 60_000L)
			.setPersisted(true)
			.build()
		// runCatching turns an exception thrown by schedule into RESULT_FAILURE, so enable returns
		// false instead of throwing.
		val result = runCatching { jobs.schedule(info) }.getOrDefault(JobScheduler.RESULT_FAILURE)
		if (result != JobScheduler.RESULT_SUCCESS) return false
		// Removing seen makes the first check report every already pending id; the synchronous
		// commit sets enabled before scheduleNext reads it.
		prefs(context).edit().putBoolean("enabled", true).remove("seen").commit()
		// Delay 0 lets the first check run as soon as a network is available.
		scheduleNext(context, 0)
		return true
	}

	/**
	 * Reusing the INITIAL_JOB id replaces any one-off job still pending, so at most one follow-up
	 * is queued.
	 */
	fun scheduleNext(context: Context, delay: Long = 5 * 60_000L) {
		if (!enabled(context)) return
		context.getSystemService(JobScheduler::class.java).schedule(
			JobInfo.Builder(
				INITIAL_JOB,
				ComponentName(context, ResultNotificationJob::class.java)
			)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setMinimumLatency(delay)
				.setPersisted(true)
				.build()
		)
	}

	fun disable(context: Context) {
		val jobs = context.getSystemService(JobScheduler::class.java)
		jobs.cancel(PERIODIC_JOB)
		jobs.cancel(INITIAL_JOB)
		context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
		// clear drops both the enabled flag and the seen set.
		prefs(context).edit().clear().commit()
	}

	@Throws(ApiFailure::class, IOException::class, JSONException::class)
	fun check(context: Context) {
		if (!enabled(context) || !permitted(context)) return
		val credentials = Vault(context).load() ?: return
		// Only proceeds when the validated stored server equals the one expected base address.
		if (validatedServer(credentials.server) != "https://verband.example/") return
		val ids = LigaApi(credentials).pendingConfirmationIds()
		// Notifications may have been disabled while the request was running.
		if (!enabled(context) || !permitted(context)) return
		// Only continue while the same session is still stored.
		val current = Vault(context).load()
		if (current?.token != credentials.token) return
		val previous = prefs(context).getStringSet("seen", emptySet()).orEmpty()
		// Example: seen {a, b} and pending {b, c} give new {c}, so a notification is posted.
		val new = ids.minus(previous)
		val manager = context.getSystemService(NotificationManager::class.java)
		// A smaller but non-empty set leaves any shown notification unchanged.
		if (ids.isEmpty()) manager.cancel(NOTIFICATION_ID)
		if (new.isNotEmpty()) {
			manager.createNotificationChannel(
				NotificationChannel(
					CHANNEL,
					"Ergebnisbestätigungen",
					NotificationManager.IMPORTANCE_DEFAULT
				)
			)
			val intent = Intent(context, MainActivity::class.java)
				.putExtra("open_pending_results", true)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
			val pending = PendingIntent.getActivity(
				context,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			)
			// The text counts all pending ids, not only new ones: in the example above it says 2.
			val message = if (ids.size == 1) {
				"Ein Ergebnis wartet auf deine Bestätigung."
			} else {
				"${ids.size} Ergebnisse warten auf deine Bestätigung."
			}
			manager.notify(
				NOTIFICATION_ID,
				Notification.Builder(context, CHANNEL)
					.setSmallIcon(R.drawable.ic_liga_notification)
					.setContentTitle("Tischfußball Verband")
					.setContentText(message)
					.setContentIntent(pending)
					.setAutoCancel(true)
					.build()
			)
		}
		// The set is replaced, not merged, so an id that disappears and later returns counts as
		// new again.
		prefs(context).edit().putStringSet("seen", ids).commit()
	}
}
