package dtv.mobile.model

import kotlinx.serialization.Serializable

/**
 * One room of a platform as a card shows it. A streamer is identified by platform and roomId.
 */
@Serializable
data class Streamer(
    val platform: Platform,
    val roomId: String,
    val name: String,
    val title: String = "",
    val avatarUrl: String? = null,
    // Read both as a value and as isLive(); the getter is renamed so the two do not clash on the JVM.
    @get:JvmName("liveFlag") val isLive: Boolean = false,
) {
    /** Identifies a streamer across platforms, as the grids' keys and the pinned keys do. */
    val key: String
        get() = "$platform-$roomId"

    fun isLive(): Boolean = isLive

    fun isOffline(): Boolean = !isLive
}
