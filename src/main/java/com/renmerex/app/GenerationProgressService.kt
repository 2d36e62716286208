/*
 * Runs a foreground service that shows a progress notification for each generation job, each one
 * started by an intent carrying a tag. Each start command adds a Progress entry keyed by that tag.
 * update then refreshes all notifications once per second through the tick runnable and drops jobs
 * that PushNotifications.hasFinished reports. finish turns the remaining jobs into waiting
 * notifications and stops the service. update and onTimeout hold the PushNotifications lock while
 * they work.
 */
package com.renmerex.app

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import kotlin.math.exp

class GenerationProgressService : Service() {
    private class Progress(
        val builder: NotificationCompat.Builder,
        val estimate: Double,
        val curve: Double,
        val startedAt: Long
    ) {
        fun render(now: Long, waiting: Boolean): Notification {
            // Exponential approach towards completion, capped below 100%.
            val seconds = ((now - startedAt).coerceAtLeast(0) / 1_000.0)
            // With curve 3 and estimate 60, after 60 s this gives 100·(1−e⁻³) ≈ 95; the cap holds
            // the bar at 99 or less until the job counts as finished.
            val progress = (100 * (1 - exp(-curve * seconds / estimate))).toInt().coerceAtMost(99)
            // waiting makes the bar indeterminate and dismissible with an automatic timeout; a
            // timeout of 0 clears any earlier one.
            return builder.setProgress(100, progress, waiting).setOngoing(!waiting).apply {
                setTimeoutAfter(if (waiting) PushNotifications.WAITING_TIMEOUT_MS else 0L)
            }.build()
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Insertion order decides which job holds the foreground slot: the oldest one still present.
     */
    private val jobs = linkedMapOf<String, Progress>()
    private var foregroundTag: String? = null
    private var deadline = 0L
    /**
     * deadline and session are set only on the first start command of this instance; if
     * PushNotifications.session later differs, the next update ends the service.
     */
    private var session = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val tag = intent?.getStringExtra("tag")
        if (intent == null || tag == null || !PushNotifications.canShow(this)) {
            stopSelf()
            return START_NOT_STICKY
        }

        val now = SystemClock.elapsedRealtime()
        if (deadline == 0L) {
            // A fixed budget of 165 seconds from the first start; later commands do not extend it.
            deadline = now + 165_000L
            session = PushNotifications.session(this)
        }
        val builder = PushNotifications.builder(
            this,
            tag,
            mapOf(
                "title" to "Генерация выполняется",
                "body" to "Сообщим, когда результат будет готов",
                "url" to "/account/studio"
            ),
            false
        )
        // A null builder adds no job, but update still runs, so the service finishes at once if no
        // other job is held.
        if (builder != null) {
            builder.setSilent(true).setAutoCancel(false).setCategory(NotificationCompat.CATEGORY_PROGRESS)
            builder.extras.putBoolean("renmerex_local_progress", true)
            jobs[tag] = Progress(
                builder,
                intent.getDoubleExtra("estimate", 0.0),
                intent.getDoubleExtra("curve", 0.0),
                intent.getLongExtra("started_at", now)
            )
        }
        update()
        return START_NOT_STICKY
    }

    private fun update() {
        handler.removeCallbacks(tick)
        synchronized(PushNotifications) {
            if (
                !PushNotifications.canShow(this) ||
                session != PushNotifications.session(this)
            ) {
                finish()
                return
            }

            jobs.keys.removeIf { PushNotifications.hasFinished(this, it) }
            val now = SystemClock.elapsedRealtime()
            if (jobs.isEmpty() || now >= deadline) {
                finish()
                return
            }

            // The foreground slot moves only when its owner has been removed; detaching leaves the
            // old notification on screen instead of removing it.
            if (foregroundTag == null || foregroundTag !in jobs) {
                val (nextTag, progress) = jobs.entries.first()
                if (foregroundTag != null) stopForeground(STOP_FOREGROUND_DETACH)
                try {
                    startForeground(PushNotifications.generationNotificationID(nextTag), progress.render(now, false))
                } catch (_: IllegalStateException) {
                    finish()
                    return
                }
                foregroundTag = nextTag
            }

            jobs.forEach { (tag, progress) ->
                PushNotifications.notify(this, tag, progress.render(now, false))
            }
        }
        // The next tick is scheduled only after a full pass; each finish path returns before this
        // line, which ends the ticking.
        handler.postDelayed(tick, 1_000)
    }

    private fun finish() {
        handler.removeCallbacks(tick)
        if (foregroundTag != null) stopForeground(STOP_FOREGROUND_DETACH)
        // Waiting notifications are posted only when the session is unchanged and showing is
        // allowed; otherwise the jobs are dropped with no notice.
        if (session == PushNotifications.session(this) && PushNotifications.canShow(this)) {
            val now = SystemClock.elapsedRealtime()
            jobs.forEach { (tag, progress) ->
                if (!PushNotifications.hasFinished(this, tag)) {
                    PushNotifications.notify(this, tag, progress.render(now, true))
                }
            }
        }
        jobs.clear()
        stopSelf()
    }

    override fun onTimeout(startId: Int) {
        // Takes the same lock as update, so a system timeout cannot interleave with a pass that is
        // running.
        synchronized(PushNotifications) { finish() }
    }

    private val tick = Runnable {
        update()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }
}
