package dtv.mobile.repo

/**
 * A quality (or a Douyu CDN) a room can be played at: label is shown, value goes back to the
 * repository's play call.
 */
data class PlayQuality(
    val label: String,
    val value: String,
)

/**
 * The choices a room offers; Douyu alone has CDNs, Huya has no choice at all.
 */
data class PlayOptions(
    val qualities: List<PlayQuality> = emptyList(),
    val cdns: List<PlayQuality> = emptyList(),
)
