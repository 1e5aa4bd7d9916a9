package nowplaying

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.session.ISessionCallback
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import expo.modules.nowplaying.NowPlayingController
import expo.modules.nowplaying.NowPlayingService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * The parts Android itself plays in a real app, which Robolectric leaves to the caller: the app's
 * launcher activity, starting a requested service, and the system side of the media session.
 */
object AndroidSide {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun registerLauncher(app: Application) {
        val launcher = ComponentName(app.packageName, "app.MainActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
    }

    /** Starts the service that the app last asked to start, if any, as the system does. */
    fun startRequestedService(app: Application): ServiceController<NowPlayingService>? {
        val intent = shadowOf(app).nextStartedService ?: return null
        return Robolectric.buildService(NowPlayingService::class.java, intent).create().startCommand(0, 1)
    }

    /** The module's media session, as the system sees it. */
    fun session(): MediaSessionCompat =
        NowPlayingController::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(NowPlayingController) as MediaSessionCompat

    /**
     * Sends play, pause, seek, next, previous, stop and the custom Close to the session the way
     * the system does for a lock screen, headset or car; Robolectric's media controllers reach no
     * session.
     */
    fun sendSessionCommands(seekToMs: Long) {
        val system = MediaSession::class.java.getDeclaredField("mCbStub")
            .apply { isAccessible = true }.get(session().mediaSession) as ISessionCallback
        val (pkg, pid, uid) = Triple("com.android.systemui", 1, 1000)
        system.onPlay(pkg, pid, uid); system.onPause(pkg, pid, uid); system.onSeekTo(pkg, pid, uid, seekToMs)
        system.onNext(pkg, pid, uid); system.onPrevious(pkg, pid, uid); system.onStop(pkg, pid, uid)
        system.onCustomAction(pkg, pid, uid, "rockola_stop", null)
        idle()
    }

    /** A PNG image of [size] x [size], as an artwork server sends it. */
    fun png(size: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
}
