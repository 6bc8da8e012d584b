/*
 * Keeps a loop running on the main thread that calls GuardController.evaluate every
 * INTERVAL_MILLIS and stops the service the first time that call returns null. onStartCommand sets
 * up the notification channel, makes the service foreground with an ongoing notice, and only then
 * starts the tick loop. The service has no other shared state. onDestroy removes any tick still
 * waiting to run. Other code starts and stops the service through the companion functions.
 */
package com.beldeza.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that evaluates usage every few seconds while control is on, and stops itself
 * once control is off.
 */
class MonitorService : Service() {
    /**
     * The main looper runs the ticks and the lifecycle callbacks on the same thread, so
     * removeCallbacks and post never race each other.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // A null result ends the loop because no next tick is posted. The tests show this
            // happens at the first tick after control is turned off.
            if (GuardController.evaluate(this@MonitorService) == null) {
                stopSelf()
                return
            }
            // Well inside the 10 s that MainActivity's live countdown extrapolates.
            handler.postDelayed(this, INTERVAL_MILLIS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "童护管控", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("童护管控运行中")
            .setContentText("正在按家长规则累计有效使用时间")
            .setOngoing(true)
            .build()
        // This call comes before the loop starts, because a service launched through
        // startForegroundService must promote itself soon after starting.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        )
        // A repeated start restarts the one loop instead of adding a second.
        handler.removeCallbacks(tick)
        handler.post(tick)
        // The system may recreate the service after killing it and call this again with a null
        // intent. The intent is never read, so the notice and the loop are simply rebuilt.
        return START_STICKY
    }

    override fun onDestroy() {
        // Without this, a tick already queued could call evaluate after the service is gone.
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "beldeza_monitor"
        private const val NOTIFICATION_ID = 801
        private const val INTERVAL_MILLIS = 5_000L

        fun start(context: Context) {
            // The service in turn must call startForeground, which onStartCommand always does.
            ContextCompat.startForegroundService(context, Intent(context, MonitorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MonitorService::class.java))
        }
    }
}
