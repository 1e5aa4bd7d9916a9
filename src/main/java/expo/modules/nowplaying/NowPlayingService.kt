package expo.modules.nowplaying

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Foreground-сервис, который держит уведомление «Сейчас играет».
 */
class NowPlayingService : Service() {

    private var foreground = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Only clear the reference if it still points to this service, so a newer instance set in
        // onCreate is not lost.
        if (instance === this) instance = null
        foreground = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        val notification = NowPlayingController.getNotification(this)
        // Сначала выходим в foreground с уведомлением (или заглушкой),
        // чтобы уложиться в таймаут foreground-старта.
        startForegroundNotification(notification ?: NowPlayingController.buildIdleNotification(this))
        if (notification == null) {
            // Показывать нечего: снимаем заглушку и останавливаемся.
            shutdown()
            return START_NOT_STICKY
        }
        // Если ничего не играет, уведомление остаётся, но сервис выходит из foreground.
        if (!NowPlayingController.isPlaying) updateNotification(notification, false)
        return START_NOT_STICKY
    }

    /**
     * Если после закрытия задачи ничего не играет, уведомление очищается.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        if (!NowPlayingController.isPlaying) NowPlayingController.scheduleClear()
    }

    /**
     * Пока играет — держит сервис в foreground с этим уведомлением. Иначе
     * выходит из foreground, оставляя уведомление, и публикует его обычным путём.
     */
    fun updateNotification(n: Notification, playing: Boolean) {
        // If startForeground fails while playing, the notification is still posted the normal way
        // below.
        if (playing && startForegroundNotification(n)) return
        if (foreground) {
            // DETACH leaves the notification on screen after the service leaves foreground.
            try { stopForeground(STOP_FOREGROUND_DETACH) } catch (_: Throwable) {}
            foreground = false
        }
        NowPlayingController.postNotification(this, n)
    }

    private fun startForegroundNotification(n: Notification): Boolean = try {
        // The overload that takes a service type exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NowPlayingController.NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NowPlayingController.NOTIFICATION_ID, n)
        }
        foreground = true
        true
    } catch (t: Throwable) {
        // startForeground может бросить исключение; не роняем процесс.
        Log.w("RockolaNowPlaying", "startForeground", t)
        false
    }

    /**
     * Снимает уведомление, выходит из foreground и останавливает сервис.
     */
    fun shutdown() {
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        foreground = false
        stopSelf()
    }

    companion object {
        @Volatile private var instance: NowPlayingService? = null

        @JvmStatic
        fun getInstance(): NowPlayingService? = instance
    }
}
