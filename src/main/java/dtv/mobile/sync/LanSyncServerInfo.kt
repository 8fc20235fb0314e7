/*
 * Serializable record carrying a sync server's port, list of host strings and token.
 */
package dtv.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class LanSyncServerInfo(
    val port: Int,
    val hosts: List<String>,
    val token: String,
)
