/*
 * Holds one decoded chat message as a user string and its content.
 */
package dtv.mobile.platform.huya

data class HuyaChatDecoded(
    val user: String,
    val content: String
)
