package expo.modules.nowplaying

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Принимает нажатия кнопок уведомления и передаёт действие в
 * [NowPlayingController.onNotificationAction].
 */
class NowPlayingActionReceiver : BroadcastReceiver() {
    /**
     * The action string may be null and is passed through unchanged; the controller decides what
     * to do with it.
     */
    override fun onReceive(context: Context, intent: Intent) {
        NowPlayingController.onNotificationAction(context, intent.action)
    }
}
