/*
 * Runs each scheduled job by handing the result check to one background thread, so onStartJob can
 * return at once. Exceptions from the check are swallowed and jobFinished is then called without a
 * retry; the one-off job then queues its follow-up unless onStopJob interrupted it.
 */
package de.telvarel.bremen

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ResultNotificationJob : JobService() {
	private val executor = Executors.newSingleThreadExecutor()
	private var task: Future<*>? = null

	override fun onStartJob(params: JobParameters): Boolean {
		task = executor.submit {
			try {
				ResultNotifications.check(applicationContext)
			} catch (e: Exception) {
			}
			jobFinished(params, false)
			// Only the one-off job schedules its own follow-up check.
			if (params.jobId == ResultNotifications.INITIAL_JOB &&
				!Thread.currentThread().isInterrupted
			) {
				ResultNotifications.scheduleNext(applicationContext)
			}
		}
		// Returning true tells JobScheduler that work continues on the executor until jobFinished
		// is called.
		return true
	}

	override fun onStopJob(params: JobParameters): Boolean {
		// cancel(true) interrupts the worker, which skips the follow-up scheduling.
		task?.cancel(true)
		// Reschedule only while automatic checking is still enabled.
		return ResultNotifications.enabled(applicationContext)
	}

	override fun onDestroy() {
		executor.shutdownNow()
		super.onDestroy()
	}
}
