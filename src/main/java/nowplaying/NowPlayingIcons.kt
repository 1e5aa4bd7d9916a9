package nowplaying

/**
 * Drawable ids of the notification's icons; the platform's own icons serve.
 */
object NowPlayingIcons {
    const val MUSIC_NOTE = android.R.drawable.stat_sys_headset
    const val PLAY = android.R.drawable.ic_media_play
    const val PAUSE = android.R.drawable.ic_media_pause
    const val SKIP_NEXT = android.R.drawable.ic_media_next
    const val SKIP_PREV = android.R.drawable.ic_media_previous
    const val CLOSE = android.R.drawable.ic_menu_close_clear_cancel
}
