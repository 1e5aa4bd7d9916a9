package nowplaying

/**
 * What is playing, as the controller shows it; made by [expo.modules.nowplaying.NowPlayingInfo.toState].
 */
data class NowPlayingState(
    val title: String,
    val artist: String,
    val album: String?,
    val artworkUrl: String?,
    val durationMs: Long,
    val positionMs: Long,
    val isPlaying: Boolean,
    val hasNext: Boolean,
    val hasPrevious: Boolean,
    val canSeek: Boolean,
    val contentUrl: String?,
)
