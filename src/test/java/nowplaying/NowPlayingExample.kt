/*
 * Runs the now-playing module end to end under Robolectric and prints what a user and the system
 * would see. run serves a cover image from a local HTTP server and feeds the module one update,
 * either the built-in sample or JSON from the info system property. It then drives the module
 * through the notification buttons, session commands, a paused update, clear and destroy, printing
 * the notification, session and service state after each step. runLibraries then prints sample
 * results from the progression, range, lock and drawable classes. Each step idles the main looper
 * so that work the module posted has run before anything is read.
 */
package nowplaying

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.media.session.PlaybackStateCompat
import com.sun.net.httpserver.HttpServer
import drawables.DelegatingDrawable
import drawables.DrawableDelegate
import expo.modules.kotlin.ModuleHolder
import expo.modules.nowplaying.NowPlayingService
import locks.LockWrapper
import nowplaying.AndroidSide.idle
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ranges.IntProgression
import ranges.IntRange
import java.io.File
import java.net.InetSocketAddress

/**
 * Plays the Expo host and JS around the module, and Android's part, under Robolectric:
 * `mvn -q test -Dtest=NowPlayingExample [-Dinfo='{"title": ...}']` (README).
 */
@RunWith(RobolectricTestRunner::class)
class NowPlayingExample {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun run() {
        // A local server with a 1200x1200 cover, which the built-in sample shows.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val cover = AndroidSide.png(1200)
        server.createContext("/cover.png") { it.sendResponseHeaders(200, cover.size.toLong()); it.responseBody.use { out -> out.write(cover) } }
        server.start()
        try {
            // The artwork URL uses the port the system chose, since the server was bound to port
            // 0.
            val sample = """{"title": "First Song", "artist": "The Band", "album": "First Album", "playing": true,
                "canNext": true, "canPrev": true, "durationMs": 257000, "positionMs": 1234.9,
                "deepLink": "rockola://song/42", "artworkUrl": "http://127.0.0.1:${server.address.port}/cover.png"}"""
            // A -Dinfo value replaces the whole sample, so any key it leaves out is not sent at
            // all.
            runModule(JSONObject(System.getProperty("info") ?: sample))
        } finally {
            server.stop(0)
        }
        runLibraries()
    }

    private fun runModule(info: JSONObject) {
        AndroidSide.registerLauncher(app)
        // The event sender only prints each event, with a null body printed as an empty object;
        // single() requires the config to yield exactly one module.
        val host = ModuleHolder.load(File("expo-module.config.json"), app) { name, body ->
            println("JS event $name ${JSONObject(body ?: emptyMap<String, Any?>())}")
        }.single()
        idle()
        println("module ${host.module.javaClass.name} started as ${host.definition.name}")

        // JSONObject.NULL becomes Kotlin null, so a JSON null reaches the module as a JS null
        // would rather than as the NULL marker object.
        val jsObject = info.keys().asSequence().associateWith { info.get(it).takeIf { v -> v != JSONObject.NULL } }
        println("update($info)")
        host.call("update", jsObject)
        idle()
        // A playing update asks for the foreground service, but Robolectric only records the
        // request, so the service is started here; null means no start was asked for.
        val requested = AndroidSide.startRequestedService(app)
        println("foreground service start asked for: ${requested != null}")
        requested?.get()?.let { println("service went foreground: ${!shadowOf(it).isForegroundStopped}") }
        printNotification()
        val state = AndroidSide.session().controller.playbackState
        println("session: ${if (state.state == PlaybackStateCompat.STATE_PLAYING) "playing" else "paused"} at ${state.position} ms, actions ${actionNames(state.actions)}, " +
            "custom ${state.customActions.map { it.action }}")

        if (info.has("artworkUrl")) {
            // The artwork download finishes off the main thread. This polls up to 100 times, 50 ms
            // apart, idling the looper each time so a finished download can reach the
            // notification. Once a large icon is present, it stops sleeping.
            repeat(100) { if (shown()?.getLargeIcon() == null) { Thread.sleep(50); idle() } }
            val icon = shown()?.getLargeIcon()?.bitmap
            println("artwork on the notification (Android scales it to icon size): ${icon?.let { "${it.width}x${it.height}" } ?: "none"}")
        }

        println("pressing each notification button:")
        // Cerrar is skipped here and pressed on its own afterwards, because pressing it takes the
        // notification down and no later button could then be pressed.
        shown()?.actions?.filter { it.title != "Cerrar" }?.forEach {
            println("  ${it.title}")
            it.actionIntent.send()
            idle()
        }
        println("session commands from a lock screen or headset:")
        AndroidSide.sendSessionCommands(seekToMs = 60_000)
        println("pressing Cerrar:")
        // Cerrar is the last action in every button list the tests expect.
        shown()?.actions?.last()?.actionIntent?.send()
        idle()
        println("notification after Cerrar: ${shown()?.let { "shown" } ?: "gone"}")

        // Adding the pair replaces only the playing value and keeps the rest of the first update.
        host.call("update", jsObject + ("playing" to false))
        idle()
        printNotification()
        host.call("clear")
        idle()
        println("after clear(): notification ${shown()?.let { "shown" } ?: "gone"}, " +
            "service ${if (requested == null || shadowOf(requested.get()).isStoppedBySelf) "stopped" else "running"}")
        // Robolectric does not destroy a service that stopped itself, so it is destroyed here
        // before the host goes.
        requested?.destroy()
        host.activityDestroys()
        host.destroy()
        idle()
        println("after OnDestroy: notification ${shown()?.let { "shown" } ?: "gone"}, service ${NowPlayingService.getInstance() ?: "gone"}")
    }

    /** What Android shows: the service's foreground notification, or the posted one. */
    private fun shown(): Notification? =
        NowPlayingService.getInstance()?.let { shadowOf(it) }?.takeIf { !it.isForegroundStopped }?.lastForegroundNotification
            ?: shadowOf(notifications).allNotifications.singleOrNull()

    private fun printNotification() {
        val n = shown() ?: return println("notification: none")
        val extras = n.extras
        println("notification: title ${extras.getString(Notification.EXTRA_TITLE)}, text ${extras.getString(Notification.EXTRA_TEXT)}, " +
            "sub-text ${extras.getString(Notification.EXTRA_SUB_TEXT)}, ongoing ${n.flags and Notification.FLAG_ONGOING_EVENT != 0}")
        // A content intent without a data URI is reported as opening the app; one with a URI is
        // reported by that URI, which the module takes from deepLink.
        println("  buttons ${n.actions.map { it.title }}, compact ${extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)?.toList()}, " +
            "opens ${n.contentIntent?.let { shadowOf(it).savedIntent.dataString ?: "the app" }}")
    }

    /**
     * Turns the session's action bitmask into names, listing only the six actions checked here;
     * flags outside them are not printed.
     */
    private fun actionNames(actions: Long) = listOf(
        PlaybackStateCompat.ACTION_PLAY to "play", PlaybackStateCompat.ACTION_PAUSE to "pause",
        PlaybackStateCompat.ACTION_STOP to "stop", PlaybackStateCompat.ACTION_SKIP_TO_NEXT to "next",
        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS to "prev", PlaybackStateCompat.ACTION_SEEK_TO to "seek",
    ).filter { actions and it.first != 0L }.map { it.second }

    private fun runLibraries() {
        // Going by getProgressionLastElement, the first prints 1..9 step 4 with [1, 5, 9] and the
        // second 10 downTo 2 step 4 with [10, 6, 2], since the last element is the nearest value
        // the step reaches.
        println("IntProgression(1, 10, 4): ${IntProgression(1, 10, 4)} -> ${IntProgression(1, 10, 4).toList()}")
        println("IntProgression(10, 1, -4): ${IntProgression(10, 1, -4)} -> ${IntProgression(10, 1, -4).toList()}")
        val range = IntRange(3, 7)
        println("IntRange(3, 7): $range, 7 in it ${7 in range}, 8 in it ${8 in range}, EMPTY empty ${IntRange.EMPTY.isEmpty()}")
        val lock = LockWrapper()
        lock.lock()
        // Unlocking on the thread that took the lock succeeds, so this prints true.
        println("LockWrapper locked; unlocked ${runCatching { lock.unlock() }.isSuccess}")
        val delegate = object : DrawableDelegate {
            override fun setAlpha(alpha: Int) = println("  delegate.setAlpha($alpha)")
            override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {}
            override fun getOpacity() = -1
            override fun setCallback(callback: DrawableDelegate.Callback?) {}
            override fun getFrameCount() = 24
            // A frame index of 30 wraps to 6, which the print below shows.
            override fun getFrameIndex(frameIndex: Int) = frameIndex % 24
            override fun getLoopCount() = 0
            override fun draw(parent: Drawable, canvas: Canvas, level: Int) = true
            override fun clear() {}
            override fun getIntrinsicWidth() = 64
            override fun getIntrinsicHeight() = 48
            override fun getMinimumWidth() = 0
            override fun getMinimumHeight() = 0
            override fun setBounds(bounds: Rect) = println("  delegate.setBounds($bounds)")
        }
        val drawable = object : DelegatingDrawable(delegate) {}
        println("DelegatingDrawable with a delegate:")
        drawable.setAlpha(128)
        drawable.setBounds(Rect(0, 0, 64, 48))
        println("  frames ${drawable.getFrameCount()}, frame of 30 ${drawable.getFrameIndex(30)}, " +
            "size ${drawable.getIntrinsicWidth()}x${drawable.getIntrinsicHeight()}, drew ${drawable.draw(ColorDrawable(), Canvas(), 0)}")
        // Without a delegate the size prints as -1x-1 and draw as false, the defaults
        // DelegatingDrawableTest expects.
        val none = object : DelegatingDrawable(null) {}
        println("DelegatingDrawable without one: size ${none.getIntrinsicWidth()}x${none.getIntrinsicHeight()}, drew ${none.draw(ColorDrawable(), Canvas(), 0)}")
    }
}
