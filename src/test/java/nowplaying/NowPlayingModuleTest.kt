/*
 * Tests the now-playing module through its JS calls, its notification, its media session and its
 * foreground service, with AndroidSide playing the system's part. Each test loads a module whose
 * sender records every event body, then drives it with update, which merges changes into a base
 * song, and idles the main looper before checking. NowPlayingController is a single shared object,
 * so stop schedules a clear and destroys any service the test started. shown sees only posted
 * notifications, while shownByService starts the requested service and reads the notification it
 * went foreground with.
 */
package nowplaying

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.ModuleHolder
import expo.modules.nowplaying.NowPlayingController
import expo.modules.nowplaying.NowPlayingInfo
import expo.modules.nowplaying.NowPlayingService
import nowplaying.AndroidSide.idle
import nowplaying.AndroidSide.png
import nowplaying.AndroidSide.registerLauncher
import nowplaying.AndroidSide.sendSessionCommands
import nowplaying.AndroidSide.session
import nowplaying.AndroidSide.startRequestedService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NowPlayingModuleTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Bodies of every JS event, in order, from every module loaded in a test, since each load adds
     * to this one list.
     */
    private val events = mutableListOf<Map<String, Any?>?>()
    private lateinit var host: ModuleHolder
    private var service: ServiceController<NowPlayingService>? = null

    private val song = mapOf(
        "title" to "Song", "artist" to "Band", "album" to "LP", "playing" to true,
        "canNext" to true, "canPrev" to true, "durationMs" to 180000.0, "deepLink" to "rockola://song/1",
    )

    @Before
    fun start() {
        registerLauncher(app)
        host = load()
    }

    @After
    fun stop() {
        NowPlayingController.scheduleClear()
        idle()
        // The system destroys a service that stopped itself; Robolectric leaves that to the test.
        service?.destroy()
    }

    private fun load() = ModuleHolder.load(File("expo-module.config.json"), app) { name, body ->
        assertEquals("onRemoteCommand", name)
        events += body
    }.single().also { idle() }

    private fun update(vararg changes: Pair<String, Any?>) {
        // Later pairs in the sum replace the song's values, so update("playing" to false) sends
        // the same song paused.
        host.call("update", song + changes)
        idle()
    }

    /**
     * singleOrNull gives null when nothing is posted, and also when more than one notification is.
     */
    private fun shown(): Notification? = shadowOf(notifications).allNotifications.singleOrNull()

    // While playing, the notification is shown by the foreground service.
    private fun shownByService(): Notification = shadowOf(startedService()!!).lastForegroundNotification

    /**
     * Keeps the controller in service so stop can destroy it; this is null when the module asked
     * for no service.
     */
    private fun startedService(): NowPlayingService? {
        service = startRequestedService(app)
        return service?.get()
    }

    private fun commands() = events.map { it!!["command"] }

    @Test
    fun moduleStartRegistersTheSenderAndClearsOldState() {
        update("playing" to false)
        assertNotNull(shown())
        // Loading a second module takes down the notification the first one posted, and the new
        // module's sender is the one sendCommand reaches, which returns true.
        val second = load()
        assertEquals("RockolaNowPlaying", second.definition.name)
        assertEquals(listOf("onRemoteCommand"), second.definition.events)
        assertNull(shown())
        assertTrue(NowPlayingController.sendCommand("play"))
        assertEquals(listOf(mapOf("command" to "play")), events)
    }

    @Test
    fun updateShowsTheNotificationAndTheSession() {
        update("playing" to false)
        val n = shown()!!
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Band", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("LP", n.extras.getString(Notification.EXTRA_SUB_TEXT))
        // The song is paused, so the middle button reads Reproducir; the compact view holds the
        // first three actions and leaves Cerrar out.
        assertEquals(listOf("Anterior", "Reproducir", "Siguiente", "Cerrar"), n.actions.map { it.title })
        assertEquals(listOf(0, 1, 2), n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)!!.toList())
        assertEquals("rockola://song/1", shadowOf(n.contentIntent).savedIntent.dataString)
        val state = session().controller.playbackState
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.state)
        val wanted = PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PLAY_PAUSE
        // Masking with wanted checks that these four actions are present while allowing others.
        assertEquals(wanted, state.actions and wanted)
        assertEquals(listOf("rockola_stop"), state.customActions.map { it.action })
    }

    @Test
    fun notificationButtonsFollowTheState() {
        update("canPrev" to false)
        var n = shownByService()
        // With canPrev false the Anterior button is dropped and the compact indices shift to 0 and
        // 1; while playing, the notification is ongoing.
        assertEquals(listOf("Pausar", "Siguiente", "Cerrar"), n.actions.map { it.title })
        assertEquals(listOf(0, 1), n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)!!.toList())
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)

        update("playing" to false, "canNext" to false)
        n = shown()!!
        assertEquals(listOf("Anterior", "Reproducir", "Cerrar"), n.actions.map { it.title })
        assertEquals(listOf(0, 1), n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)!!.toList())
    }

    @Test
    fun playbackActionsFollowTheState() {
        // canSeek alone does not give SEEK_TO: with durationMs 0 it stays off, and with canSeek
        // false it stays off even with the song's 180000.
        update("playing" to false, "canNext" to false, "canPrev" to false, "canSeek" to true, "durationMs" to 0.0)
        var actions = session().controller.playbackState.actions
        assertEquals(0L, actions and (PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
        assertEquals(0L, actions and PlaybackStateCompat.ACTION_SEEK_TO)
        update("playing" to false, "canSeek" to false)
        actions = session().controller.playbackState.actions
        assertEquals(0L, actions and PlaybackStateCompat.ACTION_SEEK_TO)
    }

    @Test
    fun toStateNormalizesWhatJsSends() {
        // A blank album, an empty deepLink and a file: artwork URL each come out as null, and a
        // missing title and artist as empty strings. A duration of 1234.9 comes out as 1234 and a
        // negative position as 0. The unset flags come out false, except canSeek, which comes out
        // true.
        val info = NowPlayingInfo().apply {
            album = " "
            deepLink = ""
            artworkUrl = "file:///cover.png"
            durationMs = 1234.9
            positionMs = -5.7
        }
        assertEquals(
            NowPlayingState("", "", null, null, 1234, 0, false, false, false, true, null),
            info.toState(),
        )
        // An https artwork URL is kept, and a null duration becomes 0.
        info.artworkUrl = "https://x/cover.png"
        info.durationMs = null
        assertEquals("https://x/cover.png", info.toState().artworkUrl)
        assertEquals(0L, info.toState().durationMs)
    }

    @Test
    fun foregroundServiceFollowsPlayback() {
        update()
        val service = startedService()!!
        assertEquals(21067, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Song", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(shadowOf(service).isForegroundStopped)

        // Pausing takes the service out of the foreground but leaves the notification posted;
        // removing the task then clears it, and the service stops itself.
        update("playing" to false)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNotNull(shown())

        service.onTaskRemoved(null)
        idle()
        assertNull(shown())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun serviceWithNothingToShowShutsDown() {
        // update asks for the service, but startedService carries out the start only after the
        // clear has run, so the service starts with nothing to show.
        update()
        NowPlayingController.scheduleClear()
        idle()
        val service = startedService()!!
        // It went foreground (with the idle notification), then removed it and stopped.
        assertEquals(21067, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun notificationButtonsSendCommands() {
        update()
        val n = shownByService()
        // Each press is idled on its own so its command is handled before the next button; Cerrar
        // sends stop and leaves no notification posted.
        n.actions.forEach { it.actionIntent.send(); idle() }
        assertEquals(listOf("prev", "pause", "next", "stop"), commands())
        assertNull(shown())
    }

    @Test
    fun pressWithNoHandlerClears() {
        update("playing" to false)
        // With no handler set, pressing Reproducir (the second button of a paused notification)
        // clears instead of sending an event.
        NowPlayingController.setCommandHandler(null)
        shown()!!.actions[1].actionIntent.send()
        idle()
        assertNull(shown())
        assertTrue(events.isEmpty())
    }

    @Test
    fun sessionCommandsReachJs() {
        update()
        sendSessionCommands(seekToMs = 42_000)
        // The system's stop and the custom rockola_stop action both arrive as stop; only seek
        // carries positionMs, as a Double.
        assertEquals(listOf("play", "pause", "seek", "next", "prev", "stop", "stop"), commands())
        assertEquals(42_000.0, events[2]!!["positionMs"])
        assertFalse(events[0]!!.containsKey("positionMs"))
    }

    @Test
    fun clearActivityDestroyedAndDestroyTakeItAllDown() {
        update()
        val service = startedService()!!
        // clear, activityDestroys and destroy are each checked to take the notification down, with
        // a paused update in between; destroy also removes the command handler.
        host.call("clear")
        idle()
        assertNull(shown())
        assertTrue(shadowOf(service).isStoppedBySelf)

        update("playing" to false)
        host.activityDestroys()
        idle()
        assertNull(shown())

        update("playing" to false)
        host.destroy()
        idle()
        assertNull(shown())
        assertNull(NowPlayingController.commandHandler)
    }

    @Test
    fun destroyLeavesANewerModulesHandler() {
        // Loading a newer module replaces the handler; destroying the older module must leave that
        // handler in place.
        val newer = load()
        val handler = NowPlayingController.commandHandler
        host.destroy()
        idle()
        assertSame(handler, NowPlayingController.commandHandler)
        newer.destroy()
    }

    @Test
    fun artworkIsDownloadedCheckedAndStaleOnesDropped() {
        // As on a device: bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun serve(path: String, status: Int, body: ByteArray, delayMs: Long = 0) = server.createContext(path) {
            Thread.sleep(delayMs)
            it.sendResponseHeaders(status, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        // The old cover answers 300 ms late and is 64 px wide, the new one 32 px, so an old
        // response applied after the new one would show as width 64.
        serve("/old.png", 200, png(64), delayMs = 300)
        serve("/new.png", 200, png(32))
        serve("/missing.png", 404, png(32))
        serve("/text.png", 200, "not an image".toByteArray())
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // Points the update at path and polls up to 100 times, 20 ms apart, returning the width of
        // the first large icon shown, or null if none appears within about two seconds.
        fun iconAfterLoading(path: String): Int? {
            update("playing" to false, "artworkUrl" to base + path)
            repeat(100) {
                Thread.sleep(20)
                idle()
                shown()?.getLargeIcon()?.let { return it.bitmap.width }
            }
            return null
        }
        try {
            // The old URL is requested first, then replaced before its slow response arrives.
            update("playing" to false, "artworkUrl" to "$base/old.png")
            assertEquals(32, iconAfterLoading("/new.png"))
            // A 404 and a body that is not an image each leave no large icon.
            assertNull(iconAfterLoading("/missing.png"))
            assertNull(iconAfterLoading("/text.png"))
        } finally {
            server.stop(0)
        }
    }
}
