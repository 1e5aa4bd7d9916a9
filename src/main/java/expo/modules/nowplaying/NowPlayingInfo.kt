/*
 * Holds the now-playing fields that JS sends as an object and turns them into a NowPlayingState
 * through toState, which drops blank album and deep-link values and non-http(s) artwork, and
 * clamps missing or negative times to zero.
 */
package expo.modules.nowplaying

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import nowplaying.NowPlayingState

/**
 * Данные уведомления, которые JS передаёт как объект; у полей есть значения
 * по умолчанию.
 */
class NowPlayingInfo : Record {
    @Field var title: String = ""
    @Field var artist: String = ""
    @Field var album: String? = null
    @Field var artworkUrl: String? = null
    @Field var durationMs: Double? = null
    @Field var positionMs: Double? = null
    @Field var playing: Boolean = false
    @Field var canNext: Boolean = false
    @Field var canPrev: Boolean = false
    /**
     * Unlike canNext and canPrev, an omitted canSeek allows seeking.
     */
    @Field var canSeek: Boolean = true
    @Field var deepLink: String? = null

    /**
     * Times are truncated rather than rounded: 12345.9 becomes 12345 and -5.0 becomes 0.
     */
    fun toState(): NowPlayingState {
        return NowPlayingState(
            title = title,
            artist = artist,
            album = album?.takeIf { it.isNotBlank() },
            // Принимаются только http(s)-ссылки на обложку.
            artworkUrl = artworkUrl?.takeIf {
                it.startsWith("http://") || it.startsWith("https://")
            },
            durationMs = (durationMs ?: 0.0).toLong().coerceAtLeast(0L),
            positionMs = (positionMs ?: 0.0).toLong().coerceAtLeast(0L),
            isPlaying = playing,
            hasNext = canNext,
            hasPrevious = canPrev,
            canSeek = canSeek,
            contentUrl = deepLink?.takeIf { it.isNotBlank() },
        )
    }
}
