/*
 * Mirrors app playback snapshots (NowPlayingState) into an Android media session and a media-style
 * notification, and turns notification button taps and media-session callbacks into string
 * commands for a registered handler. updateState and scheduleClear post their work to the main
 * looper, where the session, artwork and notification fields are read and written. Artwork
 * downloads run on one background thread and post their result back to the main looper, where
 * stale results are dropped. initContext must run before updateState, or applied states are
 * ignored. The built notification goes to NowPlayingService when an instance exists; otherwise a
 * foreground start is tried while playing, or the notification is posted directly.
 */
package expo.modules.nowplaying

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import nowplaying.NowPlayingIcons
import nowplaying.NowPlayingState
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object NowPlayingController {

    private const val TAG = "RockolaNowPlaying"
    private const val CHANNEL_ID = "rockola_playback"
    /**
     * Used for notify and cancel, and also as the request code of the content PendingIntent built
     * in createContentIntent.
     */
    internal const val NOTIFICATION_ID = 21067

    /**
     * Broadcast actions carried by the notification buttons; onNotificationAction maps each one
     * back to a command string.
     */
    private const val ACTION_PLAY = "expo.modules.nowplaying.PLAY"
    private const val ACTION_PAUSE = "expo.modules.nowplaying.PAUSE"
    private const val ACTION_NEXT = "expo.modules.nowplaying.NEXT"
    private const val ACTION_PREV = "expo.modules.nowplaying.PREV"
    private const val ACTION_STOP = "expo.modules.nowplaying.STOP"

    // Custom action id exposed through the media session
    private const val CUSTOM_ACTION_STOP = "rockola_stop"

    // Upper bound (6 MiB) for downloaded artwork
    private const val MAX_ARTWORK_BYTES = 6291456

    /**
     * Receives a command name and an optional number; only "seek" passes a value, the position in
     * milliseconds as a Double. While it is null, sendCommand returns false.
     */
    @Volatile
    var commandHandler: ((String, Double?) -> Unit)? = null
        private set

    fun setCommandHandler(handler: ((String, Double?) -> Unit)?) {
        commandHandler = handler
    }

    /**
     * The last applied state; null means nothing is shown, and buildNotification and
     * updateNotification then return without doing anything.
     */
    @Volatile
    private var currentState: NowPlayingState? = null

    /**
     * Created lazily by the first applyState, then released and set back to null by clearSession,
     * so the next state creates a fresh session.
     */
    private var mediaSession: MediaSessionCompat? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker runs artwork downloads one at a time, in the order they were requested.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var appContext: Context? = null
    private var artwork: Bitmap? = null
    /**
     * The URL whose artwork is currently wanted; a finished download for any other URL is
     * discarded in onArtworkLoaded.
     */
    private var artworkUrl: String? = null

    /**
     * Keeps only the application context, and only the first one; later calls do nothing.
     */
    fun initContext(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }

    /**
     * Returns at once; if no context has been set yet, the posted applyState drops the state
     * without storing it.
     */
    fun updateState(state: NowPlayingState) {
        mainHandler.post { applyState(state) }
    }


    private fun applyState(state: NowPlayingState) {
        val context = appContext ?: return
        currentState = state
        val session = getOrCreateSession(context)

        // A null URL clears the art, and an unchanged URL keeps the loaded bitmap. A new URL drops
        // the old bitmap, so the metadata below carries no art until the download finishes.
        if (state.artworkUrl == null) {
            artworkUrl = null
            artwork = null
        } else if (state.artworkUrl != artworkUrl) {
            artworkUrl = state.artworkUrl
            artwork = null
            loadArtworkAsync(state.artworkUrl)
        }

        // A failure here is only logged, so the notification is still refreshed afterwards.
        try {
            session.setMetadata(buildMetadata(state))
            session.setPlaybackState(buildPlaybackState(state))
            createContentIntent(context, state.contentUrl)?.let { session.setSessionActivity(it) }
            if (!session.isActive) session.isActive = true
        } catch (err: Throwable) {
            Log.w(TAG, "MediaSession", err)
        }

        updateNotification(context)
    }

    private fun getOrCreateSession(context: Context): MediaSessionCompat {
        mediaSession?.let { return it }
        return MediaSessionCompat(context, "LaRockola").apply {
            // Callbacks are delivered on the main looper, the same thread that applies states.
            setCallback(MediaCallback(), mainHandler)
            this@NowPlayingController.mediaSession = this
        }
    }

    private fun buildMetadata(state: NowPlayingState): MediaMetadataCompat =
        MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, state.title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, state.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, state.artist)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, state.artist)
            .apply {
                state.album?.let { putString(MediaMetadataCompat.METADATA_KEY_ALBUM, it) }
                // Duration is written only when positive, so unknown or zero lengths leave the key
                // unset.
                if (state.durationMs > 0) putLong(MediaMetadataCompat.METADATA_KEY_DURATION, state.durationMs)
                artwork?.let { putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it) }
            }
            .build()

    private fun buildPlaybackState(state: NowPlayingState): PlaybackStateCompat {
        // Play, pause, play/pause and stop are always offered. Seeking needs both canSeek and a
        // positive duration: canSeek with durationMs 0 offers no seek.
        var actions =
            PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_STOP
        if (state.hasNext) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        if (state.hasPrevious) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        if (state.canSeek && state.durationMs > 0) actions = actions or PlaybackStateCompat.ACTION_SEEK_TO

        // Speed is 1 while playing and 0 while paused, stamped with elapsedRealtime, so
        // controllers extrapolate the position from positionMs. The custom action returns through
        // onCustomAction as CUSTOM_ACTION_STOP.
        return PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(
                if (state.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                state.positionMs,
                if (state.isPlaying) 1f else 0f,
                SystemClock.elapsedRealtime(),
            )
            .addCustomAction(
                PlaybackStateCompat.CustomAction.Builder(CUSTOM_ACTION_STOP, "Cerrar", NowPlayingIcons.CLOSE).build(),
            )
            .build()
    }

    fun scheduleClear() {
        mainHandler.post { clearSession() }
    }

    /**
     * Each system call is wrapped separately, so a failed cancel still lets the session be
     * deactivated and released. Clearing artworkUrl also makes any pending download be dropped
     * when it arrives.
     */
    private fun clearSession() {
        currentState = null
        artwork = null
        artworkUrl = null
        NowPlayingService.getInstance()?.shutdown()
        runCatching {
            (appContext?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.cancel(NOTIFICATION_ID)
        }
        runCatching {
            mediaSession?.isActive = false
            mediaSession?.release()
        }
        mediaSession = null
    }

    /**
     * Returns null until a state has been applied and a session exists.
     */
    fun getNotification(context: Context): Notification? {
        initContext(context)
        return buildNotification(context)
    }

    /**
     * A placeholder with only the app title and no actions; it works with no current state.
     */
    fun buildIdleNotification(context: Context): Notification {
        ensureNotificationChannel(context)

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(NowPlayingIcons.MUSIC_NOTE)
            .setContentTitle("La Rockola")
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(context: Context) {
        val state = currentState ?: return
        val notification = buildNotification(context) ?: return
        val service = NowPlayingService.getInstance()

        // With a running service, the service gets the notification. While playing without a
        // service, a foreground start is attempted, and posting is the fallback if it throws. A
        // paused state without a service is simply posted.
        when {
            service != null -> service.updateNotification(notification, state.isPlaying)
            state.isPlaying -> runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, NowPlayingService::class.java),
                )
            }.onFailure { err ->
                Log.w(TAG, "No se pudo iniciar el servicio de reproducción", err)
                postNotification(context, notification)
            }
            else -> postNotification(context, notification)
        }
    }

    fun postNotification(context: Context, notification: Notification) {
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.notify(NOTIFICATION_ID, notification)
        }.onFailure { Log.w(TAG, "notify", it) }
    }

    /**
     * The notification is ongoing only while playing, so a paused one can be swiped away; the
     * swipe fires the STOP delete intent.
     */
    private fun buildNotification(context: Context): Notification? {
        val state = currentState ?: return null
        val session = mediaSession ?: return null

        ensureNotificationChannel(context)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(NowPlayingIcons.MUSIC_NOTE)
            .setContentTitle(state.title)
            .setContentText(state.artist)
            .setSubText(state.album)
            .setLargeIcon(artwork)
            .setDeleteIntent(createActionIntent(context, ACTION_STOP))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(0xFFD95737.toInt())
            .setAutoCancel(true)

        createContentIntent(context, state.contentUrl)?.let { builder.setContentIntent(it) }

        builder
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setOngoing(state.isPlaying)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // Collects the action indices shown in the compact view: previous if present, play or
        // pause, then next if present. Close is added last and never listed. Example: hasPrevious
        // false and hasNext true gives actions [play/pause, next, close] and order [0, 1].
        val order = mutableListOf<Int>()
        var index = 0
        if (state.hasPrevious) {
            builder.addAction(
                NowPlayingIcons.SKIP_PREV,
                "Anterior",
                createActionIntent(context, ACTION_PREV),
            )
            order += index
            index += 1
        }
        if (state.isPlaying) {
            builder.addAction(NowPlayingIcons.PAUSE, "Pausar", createActionIntent(context, ACTION_PAUSE))
        } else {
            builder.addAction(NowPlayingIcons.PLAY, "Reproducir", createActionIntent(context, ACTION_PLAY))
        }
        order += index
        index += 1
        if (state.hasNext) {
            builder.addAction(NowPlayingIcons.SKIP_NEXT, "Siguiente", createActionIntent(context, ACTION_NEXT))
            order += index
        }
        builder.addAction(NowPlayingIcons.CLOSE, "Cerrar", createActionIntent(context, ACTION_STOP))

        builder.setStyle(
            MediaStyle()
                .setMediaSession(session.sessionToken)
                .setShowActionsInCompactView(*order.toIntArray())
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent(context, ACTION_STOP))
        )

        return builder.build()
    }

    /**
     * The explicit receiver class and package keep the broadcast inside the app; each action uses
     * its own hashCode as the request code.
     */
    private fun createActionIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, NowPlayingActionReceiver::class.java)
            .setAction(action)
            .setPackage(context.packageName)
        return PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * A null or unknown action is ignored. Stop always clears, and any command also clears when no
     * handler is registered, so an orphaned notification is removed.
     */
    fun onNotificationAction(context: Context, action: String?) {
        initContext(context)
        val command = when (action) {
            ACTION_PLAY -> "play"
            ACTION_PAUSE -> "pause"
            ACTION_NEXT -> "next"
            ACTION_PREV -> "prev"
            ACTION_STOP -> "stop"
            else -> return
        }
        val sent = sendCommand(command)
        if (command == "stop" || !sent) scheduleClear()
    }

    /**
     * Returns true whenever a handler is registered, even if the handler threw; false means only
     * that no handler was set.
     */
    fun sendCommand(command: String, value: Double? = null): Boolean {
        val handler = commandHandler ?: return false
        runCatching { handler.invoke(command, value) }
            .onFailure { Log.w(TAG, "No se pudo enviar el comando $command", it) }
        return true
    }

    val isPlaying: Boolean
        get() = currentState?.isPlaying == true

    /**
     * Starts from the package launch intent, and returns null if there is none. With a URL it
     * becomes an ACTION_VIEW intent carrying that data, and the launcher category is removed.
     */
    private fun createContentIntent(context: Context, url: String?): PendingIntent? {
        val base = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        val intent = Intent(base).apply {
            if (url != null) {
                action = Intent.ACTION_VIEW
                data = Uri.parse(url)
                removeCategory(Intent.CATEGORY_LAUNCHER)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        return PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun loadArtworkAsync(url: String) {
        executor.execute { loadArtwork(url) }
    }

    /**
     * Any download or decode exception becomes a null bitmap, and the result is always posted back
     * to the main looper.
     */
    private fun loadArtwork(url: String) {
        val bitmap = runCatching { downloadArtwork(url) }.getOrNull()
        mainHandler.post { onArtworkLoaded(bitmap, url) }
    }

    /**
     * Ignores failed loads and results for a URL that is no longer current, then rebuilds the
     * metadata and notification with the new bitmap.
     */
    private fun onArtworkLoaded(bitmap: Bitmap?, url: String) {
        if (bitmap == null || url != artworkUrl) return
        artwork = bitmap
        val state = currentState ?: return
        runCatching { mediaSession?.setMetadata(buildMetadata(state)) }
        appContext?.let { updateNotification(it) }
    }

    private fun downloadArtwork(url: String): Bitmap? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 10_000
        conn.instanceFollowRedirects = true
        return try {
            // Returning from inside try still runs the finally block, so the connection is always
            // disconnected.
            if (conn.responseCode !in 200..299) return null
            // An unknown length reports -1 and passes this check; the real size is checked after
            // reading.
            if (conn.contentLengthLong > MAX_ARTWORK_BYTES) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.isEmpty() || bytes.size > MAX_ARTWORK_BYTES) return null
            // The first decode reads only the dimensions, without allocating pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
            // Downsample by powers of two while both sides stay at least 512 px
            var sample = 1
            // Example: 2000x1500 gives sample 2 (1000x750); 4 would give 500x375, below 512. A
            // 1024x1024 image also gets sample 2, which decodes at 512x512.
            while (opts.outWidth / (sample * 2) >= 512 && opts.outHeight / (sample * 2) >= 512) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } finally {
            conn.disconnect()
        }
    }

    private fun ensureNotificationChannel(context: Context) {
        // Channels exist only from Android O onward, and this one is created only if it is
        // missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "La Rockola",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Controles de lo que está sonando en La Rockola"
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    /**
     * Maps media-session controls to the same command strings as the notification buttons. Unlike
     * onNotificationAction, these callbacks never clear the session when no handler is registered.
     */
    private class MediaCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            sendCommand("play")
        }

        override fun onPause() {
            sendCommand("pause")
        }

        override fun onStop() {
            sendCommand("stop")
        }

        override fun onSkipToNext() {
            sendCommand("next")
        }

        override fun onSkipToPrevious() {
            sendCommand("prev")
        }

        override fun onCustomAction(action: String, extras: Bundle?) {
            if (action == CUSTOM_ACTION_STOP) sendCommand("stop")
        }

        override fun onSeekTo(pos: Long) {
            // The seek position arrives in milliseconds and is passed on as a Double.
            sendCommand("seek", pos.toDouble())
        }
    }
}
