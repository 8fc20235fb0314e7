/*
 * Holds one danmaku message for a room, with levels defaulting to zero and color optional.
 */
package dtv.mobile.repo

data class DanmakuMessage(
    val roomId: String,
    val user: String,
    val content: String,
    val userLevel: Int = 0,
    val fansClubLevel: Int = 0,
    val color: String? = null
)
