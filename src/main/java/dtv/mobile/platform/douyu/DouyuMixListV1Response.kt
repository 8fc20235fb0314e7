package dtv.mobile.platform.douyu

import kotlinx.serialization.Serializable

/**
 * One page of a Douyu directory (mixListV1). Missing fields decode as code -1, null data, an empty
 * room list and zero pages.
 */
@Serializable
data class DouyuMixListV1Response(
    val code: Int = -1,
    val msg: String? = null,
    val data: DouyuMixListV1Data? = null,
)

@Serializable
data class DouyuMixListV1Data(
    val rl: List<DouyuMixListV1Room> = emptyList(),
    val pgcnt: Int = 0,
)

/**
 * A room of the list: rid is the room id, rn its title, nn the streamer's name, av the avatar path.
 */
@Serializable
data class DouyuMixListV1Room(
    val rid: Long,
    val rn: String = "",
    val nn: String = "",
    val av: String? = null,
)
